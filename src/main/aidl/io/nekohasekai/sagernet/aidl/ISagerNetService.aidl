package io.nekohasekai.sagernet.aidl;

import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback;

interface ISagerNetService {
  int getState();
  void registerCallback(ISagerNetServiceCallback cb);
  void unregisterCallback(ISagerNetServiceCallback cb);
  // A timeout of 0 stops the traffic updates for this callback.
  void setBandwidthTimeout(ISagerNetServiceCallback cb, long timeout);
  void resetRuntimeCaches();
}
