/*
 * Subclasses JPush's JCommonService unchanged, inheriting all of its behaviour.
 */
package com.zalteno.shijuenx.com;

import cn.jpush.android.service.JCommonService;

public class MyService extends JCommonService {
}
