/* Stand-in of the platform's RequestContext: the user that the runner's "user" command sets. */
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private long orgId;
    private List<Long> permittedOrgs = new ArrayList<>();

    public static RequestContext get() {
        return CURRENT;
    }

    /** permittedOrgs null: the user holds the permission in every org. */
    public void setUser(long userId, long orgId, List<Long> permittedOrgs) {
        this.userId = userId;
        this.orgId = orgId;
        this.permittedOrgs = permittedOrgs;
    }

    public List<Long> getPermittedOrgs() {
        return permittedOrgs;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
