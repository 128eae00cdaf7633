/* Stand-in of the platform's DynamicObjectCollection: a list of DynamicObjects. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
