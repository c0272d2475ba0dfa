/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.havi.ui;
public class HSceneFactory {
    private static final HSceneFactory INSTANCE = new HSceneFactory();
    public static HSceneFactory getInstance() { return INSTANCE; }
    public HScene getDefaultHScene() { return new HScene(1920, 1080); }
    public HScene getBestScene(HSceneTemplate template) {
        HScreenDimension size = (HScreenDimension)template.getPreferenceObject(HSceneTemplate.SCENE_SCREEN_DIMENSION);
        if (size == null) return getDefaultHScene();
        return new HScene((int)(1920 * size.width), (int)(1080 * size.height));
    }
}
