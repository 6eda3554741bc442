// Stand-in for the platform's collection of data objects (entry rows or query results), written from its callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
