// Stand-in for Target of Spotlight 1.x (com.github.takusemba:spotlight), which no registry here serves: only what this
// app's calls need. A spot to light up (a circle) and the view shown with it.
package com.takusemba.spotlight;

import android.graphics.PointF;
import android.view.View;

public interface Target {
    PointF getPoint();

    float getRadius();

    View getView();
}
