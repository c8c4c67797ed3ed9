/*
 * Carries two public strings, sn and padid, filled in by callers.
 */
package com.mf.mpos.pub.result;

public class GetCSwiperKsnResult extends  CommResult {
   public String  sn;
   public String  padid;
}
