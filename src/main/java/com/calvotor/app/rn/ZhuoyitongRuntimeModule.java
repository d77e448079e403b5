/*
 * Publishes a ZhuoyitongRuntime module whose JS constants report whether
 * ZhuoyitongRuntime.matchDetail found a match, along with the detail string itself.
 */
package com.calvotor.app.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.calvotor.app.utils.ZhuoyitongRuntime;

import java.util.HashMap;
import java.util.Map;

public class ZhuoyitongRuntimeModule extends ReactContextBaseJavaModule {

  public ZhuoyitongRuntimeModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public Map<String, Object> getConstants() {
    String matchDetail = ZhuoyitongRuntime.matchDetail(getReactApplicationContext());
    final Map<String, Object> constants = new HashMap<>();
    // Only the exact string "none" yields false; any other value, null included, yields true, so
    // "none" gives false and null gives true.
    constants.put("isZhuoyitong", !"none".equals(matchDetail));
    constants.put("matchDetail", matchDetail);
    return constants;
  }

  @Override
  public String getName() {
    return "ZhuoyitongRuntime";
  }
}
