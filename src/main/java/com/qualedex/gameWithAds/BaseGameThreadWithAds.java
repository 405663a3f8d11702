/*
 * Frame loop for the ad-showing game; it passes every constructor argument to BaseGameThread and
 * adds nothing.
 */
package com.qualedex.gameWithAds;

import com.qualedex.framework.Storage;
import com.qualedex.game.App;
import com.qualedex.game.BaseGameThread;

public class BaseGameThreadWithAds extends BaseGameThread {

	public BaseGameThreadWithAds(App app, Storage storage, String threadName, boolean scalePixelsWithDensity) {
		super(app, storage, threadName, scalePixelsWithDensity);
	}
}
