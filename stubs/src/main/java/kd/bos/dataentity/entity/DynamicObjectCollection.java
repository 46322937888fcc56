/*
 * Stand-in for the host platform: a list of DynamicObjects (query results, entry lines).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
