package com.belvetec.core.app.observatory;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

public final class Config extends GeneratedFile {

    private static final Descriptors.FileDescriptor descriptor;
    static final Descriptors.Descriptor internal_static_v2ray_core_app_observatory_HealthPingMeasurementResult_descriptor;
    static final GeneratedMessage.FieldAccessorTable internal_static_v2ray_core_app_observatory_HealthPingMeasurementResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor;
    static final GeneratedMessage.FieldAccessorTable internal_static_v2ray_core_app_observatory_OutboundStatus_fieldAccessorTable;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 34, 1, "", "Config");
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{"\n\fconfig.proto\u0012\u001av2ray.core.app.observatory\"v\n\u001bHealthPingMeasurementResult\u0012\u000b\n\u0003all\u0018\u0001 \u0001(\u0003\u0012\f\n\u0004fail\u0018\u0002 \u0001(\u0003\u0012\u0011\n\tdeviation\u0018\u0003 \u0001(\u0003\u0012\u000f\n\u0007average\u0018\u0004 \u0001(\u0003\u0012\u000b\n\u0003max\u0018\u0005 \u0001(\u0003\u0012\u000b\n\u0003min\u0018\u0006 \u0001(\u0003\"\u00dc\u0001\n\u000eOutboundStatus\u0012\r\n\u0005alive\u0018\u0001 \u0001(\b\u0012\r\n\u0005delay\u0018\u0002 \u0001(\u0003\u0012\u0019\n\u0011last_error_reason\u0018\u0003 \u0001(\t\u0012\u0014\n\foutbound_tag\u0018\u0004 \u0001(\t\u0012\u0016\n\u000elast_seen_time\u0018\u0005 \u0001(\u0003\u0012\u0015\n\rlast_try_time\u0018\u0006 \u0001(\u0003\u0012L\n\u000bhealth_ping\u0018\u0007 \u0001(\u000b27.v2ray.core.app.observatory.HealthPingMeasurementResultB\"\n\u001ecom.v2ray.core.app.observatoryP\u0001b\u0006proto3"}, new Descriptors.FileDescriptor[0]);
        internal_static_v2ray_core_app_observatory_HealthPingMeasurementResult_descriptor = getDescriptor().getMessageType(0);
        String[] healthPingFieldNames = {"All", "Fail", "Deviation", "Average", "Max", "Min"};
        internal_static_v2ray_core_app_observatory_HealthPingMeasurementResult_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_v2ray_core_app_observatory_HealthPingMeasurementResult_descriptor, healthPingFieldNames);
        internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor = getDescriptor().getMessageType(1);
        String[] outboundStatusFieldNames = {"Alive", "Delay", "LastErrorReason", "OutboundTag", "LastSeenTime", "LastTryTime", "HealthPing"};
        internal_static_v2ray_core_app_observatory_OutboundStatus_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor, outboundStatusFieldNames);
        descriptor.resolveAllFeaturesImmutable();
    }

    private Config() {
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
        registerAllExtensions((ExtensionRegistryLite) extensionRegistry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistry) {
    }
}
