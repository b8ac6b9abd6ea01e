// Stand-in for the host platform, written from its callers in this project.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 描述：分录行集合
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
