/*
 * Runs helper.queryHistorySummary for the given start and end times on a separate thread and hands
 * the returned list unchanged to the callback under QUERY_HISTORY_SUMMARY.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

import java.util.ArrayList;

final class QueryHistorySummaryThread
  extends Thread
{
  private final int endTime;
  final PillowHelper helper;
  private final int startTime;
  private final ResultCallback callback;
  
  QueryHistorySummaryThread(PillowHelper helper, int startTime, int endTime, ResultCallback callback)
  {
    this.helper = helper;
    this.startTime = startTime;
    this.endTime = endTime;
    this.callback = callback;
  }
  
  public final void run()
  {
    // Both times are forwarded as given, with no check that the start comes before the end.
    ArrayList summaries = this.helper.queryHistorySummary(this.startTime, this.endTime);
    PillowHelper.notifyResult(Method.QUERY_HISTORY_SUMMARY, summaries, this.callback);
  }
}
