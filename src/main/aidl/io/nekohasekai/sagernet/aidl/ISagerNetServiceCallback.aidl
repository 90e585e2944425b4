package io.nekohasekai.sagernet.aidl;

import io.nekohasekai.sagernet.aidl.AppStats;
import io.nekohasekai.sagernet.aidl.TrafficStats;

oneway interface ISagerNetServiceCallback {
  void stateChanged(int state, String profileName, String msg);
  void trafficUpdated(long profileId, in TrafficStats stats, boolean isCurrent);
  void statsUpdated(in List<AppStats> statsList);
  void profilePersisted(long profileId);
  void observatoryResultsUpdated(long groupId);
  void routeAlert(int type, String routeName);
  void missingPlugin(String profileName, String pluginName);
}
