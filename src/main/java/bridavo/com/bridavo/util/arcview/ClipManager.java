package bridavo.com.bridavo.util.arcview;

import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface for Manager classes in charge of creating and storing mask paths for the ArcView,
 * or to fill the View with some drawing.
 */
public interface ClipManager {

    /**
     * Method to create the mask for the View.
     * @param height Height of the View
     * @param width Width of the View
     * @return Path to be used as the mask for the View
     */
    @NonNull
    Path createMask(int height, int width);

    /**
     * @return true if the View use no mask at all, false otherwise
     */
    boolean requiresBitmap();

    /**
     * Method to setup the View.
     * @param height Height of the View
     * @param width Width of the View
     */
    void setupClipLayout(int height, int width);

    /**
     * Used to draw a solid color over the View (no image)
     * @return the Paint object to draw over the View
     */
    Paint getPaint();

    /**
     * Used to draw a shadow around the View
     * @return the Path to draw the shadow
     */
    @Nullable
    Path getShadowConvexPath();
}
