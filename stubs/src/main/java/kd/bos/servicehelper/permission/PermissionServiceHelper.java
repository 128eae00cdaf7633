/* Stand-in of the platform's PermissionServiceHelper: answers from the runner's "user" settings. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static List<Long> permittedOrgs(long userId) {
        RequestContext context = RequestContext.get();
        return userId == context.getCurrUserId() ? context.getPermittedOrgs() : new ArrayList<>();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = permittedOrgs(userId);
        return new HasPermOrgResult(orgs == null, orgs == null ? new ArrayList<>() : orgs);
    }

    /** 1 when the user holds the permission in the org, else 0. */
    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entityNum,
            String permItemId) {
        List<Long> orgs = permittedOrgs(userId);
        return orgs == null || orgs.contains(orgId) ? 1 : 0;
    }
}
