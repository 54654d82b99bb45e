// Stand-in for the push SDK's JCommonService: the push SDK is not part of this tree,
// so the app's MyService extends this plain Service.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
