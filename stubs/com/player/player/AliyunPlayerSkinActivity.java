// Stand-in for the video player screen (a separate player SDK, not rebuilt here):
// a plain Activity that the downloads page's Player(...) call opens.
package com.player.player;

import android.app.Activity;

public class AliyunPlayerSkinActivity extends Activity {
}
