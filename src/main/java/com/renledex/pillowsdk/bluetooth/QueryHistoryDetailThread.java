/*
 * Runs helper.queryHistoryDetail for the given summary on a separate thread and passes the
 * returned Detail unchanged to the callback under QUERY_HISTORY_DETAIL, so the caller gets the
 * result through the callback rather than a return value.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class QueryHistoryDetailThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  private final Summary summary;
  
  QueryHistoryDetailThread(PillowHelper helper, Summary summary, ResultCallback callback)
  {
    this.helper = helper;
    this.summary = summary;
    this.callback = callback;
  }
  
  public final void run()
  {
    Detail detail = this.helper.queryHistoryDetail(this.summary);
    PillowHelper.notifyResult(Method.QUERY_HISTORY_DETAIL, detail, this.callback);
  }
}
