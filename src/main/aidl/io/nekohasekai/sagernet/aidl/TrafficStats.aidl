package io.nekohasekai.sagernet.aidl;

parcelable TrafficStats;
