/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
import java.util.HashMap;
import java.util.Map;
public class HSceneTemplate {
    public static final int REQUIRED = 1;
    public static final int SCENE_SCREEN_LOCATION = 4;
    public static final int SCENE_SCREEN_DIMENSION = 8;
    private final Map preferences = new HashMap();
    public void setPreference(int preference, Object object, int priority) { preferences.put(Integer.valueOf(preference), object); }
    public Object getPreferenceObject(int preference) { return preferences.get(Integer.valueOf(preference)); }
}
