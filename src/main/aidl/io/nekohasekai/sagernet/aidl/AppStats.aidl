package io.nekohasekai.sagernet.aidl;

parcelable AppStats;
