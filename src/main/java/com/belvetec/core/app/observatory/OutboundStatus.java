/*
 * Represents one outbound's observed status as an immutable protobuf message: an alive flag, a
 * delay, the last error reason, an outbound tag, last-seen and last-try times, and an optional
 * nested health-ping result. A mutable Builder collects values while tracking which fields it
 * holds in a bitmask, and buildPartial copies only those fields into a new instance. writeTo and
 * getSerializedSize emit only non-default scalars, plus the nested message when its presence bit
 * is set. PARSER drives Builder.mergeFrom over a CodedInputStream. The two string fields are
 * stored as either String or ByteString and converted lazily on access, while the serialized size
 * and hash code are computed once and cached.
 */
package com.belvetec.core.app.observatory;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class OutboundStatus extends GeneratedMessage implements
    OutboundStatusOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs at class load and checks that the protobuf runtime on the classpath accepts the version
    // given here; if it does not, class initialization fails before any message can be built.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 34,
      /* patch= */ 1,
      /* suffix= */ "",
      "OutboundStatus");
  }
  // Use OutboundStatus.newBuilder() to construct.
  private OutboundStatus(GeneratedMessage.Builder<?> builder) {
    // The superclass constructor takes over the builder's unknown fields; the field values
    // themselves are copied afterwards by Builder.buildPartial0.
    super(builder);
  }
  private OutboundStatus() {
    // This constructor is used only to create DEFAULT_INSTANCE, so the string fields start as
    // empty Strings rather than null and the getters never meet a null reference.
    lastErrorReason_ = "";
    outboundTag_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by Config and shared by this message and its Builder, so both
    // describe the same fields.
    return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor;
  }

  @java.lang.Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use; later calls
    // return the table that is already bound.
    return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            OutboundStatus.class, OutboundStatus.Builder.class);
  }

  /**
   * The message itself uses only bit 0x01, which records whether health_ping is present; scalar
   * and string fields have no presence bit, and a default value means the field is absent.
   */
  private int bitField0_;
  public static final int ALIVE_FIELD_NUMBER = 1;
  private boolean alive_ = false;
  /**
   * <code>bool alive = 1;</code>
   * @return The alive.
   */
  @java.lang.Override
  public boolean getAlive() {
    return alive_;
  }

  public static final int DELAY_FIELD_NUMBER = 2;
  private long delay_ = 0L;
  /**
   * <code>int64 delay = 2;</code>
   * @return The delay.
   */
  @java.lang.Override
  public long getDelay() {
    return delay_;
  }

  public static final int LAST_ERROR_REASON_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object lastErrorReason_ = "";
  /**
   * <code>string last_error_reason = 3;</code>
   * @return The lastErrorReason.
   */
  @java.lang.Override
  public String getLastErrorReason() {
    Object ref = lastErrorReason_;
    // After parsing, the field already holds a String; a ByteString appears here only when the
    // Builder received one through setLastErrorReasonBytes.
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // Caches the decoded String so later calls skip UTF-8 decoding. Alternating calls to this
      // method and the Bytes variant convert the value back and forth each time.
      lastErrorReason_ = s;
      return s;
    }
  }
  /**
   * <code>string last_error_reason = 3;</code>
   * @return The bytes for lastErrorReason.
   */
  @java.lang.Override
  public ByteString
      getLastErrorReasonBytes() {
    Object ref = lastErrorReason_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      // Caches the encoded bytes; serialization can then write them without encoding the String
      // again.
      lastErrorReason_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int OUTBOUND_TAG_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object outboundTag_ = "";
  /**
   * <code>string outbound_tag = 4;</code>
   * @return The outboundTag.
   */
  @java.lang.Override
  public String getOutboundTag() {
    Object ref = outboundTag_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // Same lazy decode-and-cache as last_error_reason: the ByteString is replaced by its String
      // form on first access.
      outboundTag_ = s;
      return s;
    }
  }
  /**
   * <code>string outbound_tag = 4;</code>
   * @return The bytes for outboundTag.
   */
  @java.lang.Override
  public ByteString
      getOutboundTagBytes() {
    Object ref = outboundTag_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      // Caches the UTF-8 bytes in place of the String, mirroring getLastErrorReasonBytes.
      outboundTag_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LAST_SEEN_TIME_FIELD_NUMBER = 5;
  private long lastSeenTime_ = 0L;
  /**
   * <code>int64 last_seen_time = 5;</code>
   * @return The lastSeenTime.
   */
  @java.lang.Override
  public long getLastSeenTime() {
    return lastSeenTime_;
  }

  public static final int LAST_TRY_TIME_FIELD_NUMBER = 6;
  private long lastTryTime_ = 0L;
  /**
   * <code>int64 last_try_time = 6;</code>
   * @return The lastTryTime.
   */
  @java.lang.Override
  public long getLastTryTime() {
    return lastTryTime_;
  }

  public static final int HEALTH_PING_FIELD_NUMBER = 7;
  /**
   * Null means the field was never set; the getters substitute the default instance so that
   * callers never receive null.
   */
  private HealthPingMeasurementResult healthPing_;
  /**
   * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
   * @return Whether the healthPing field is set.
   */
  @java.lang.Override
  public boolean hasHealthPing() {
    // Presence is read from the bit rather than from a null check, because buildPartial0 sets the
    // bit and the value together.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
   * @return The healthPing.
   */
  @java.lang.Override
  public HealthPingMeasurementResult getHealthPing() {
    return healthPing_ == null ? HealthPingMeasurementResult.getDefaultInstance() : healthPing_;
  }
  /**
   * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
   */
  @java.lang.Override
  public HealthPingMeasurementResultOrBuilder getHealthPingOrBuilder() {
    return healthPing_ == null ? HealthPingMeasurementResult.getDefaultInstance() : healthPing_;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 0 means false and 1 means true. The message has no
   * required fields, so the value only ever becomes 1.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields are written in field-number order, and each scalar or string is skipped while it
    // holds its default, so false, 0 and empty strings never reach the wire.
    if (alive_ != false) {
      output.writeBool(1, alive_);
    }
    if (delay_ != 0L) {
      output.writeInt64(2, delay_);
    }
    if (!GeneratedMessage.isStringEmpty(lastErrorReason_)) {
      GeneratedMessage.writeString(output, 3, lastErrorReason_);
    }
    if (!GeneratedMessage.isStringEmpty(outboundTag_)) {
      GeneratedMessage.writeString(output, 4, outboundTag_);
    }
    if (lastSeenTime_ != 0L) {
      output.writeInt64(5, lastSeenTime_);
    }
    if (lastTryTime_ != 0L) {
      output.writeInt64(6, lastTryTime_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // The nested message is written whenever the presence bit is set, even if that message is
      // empty; an empty health_ping costs 2 bytes, one tag and one zero length.
      output.writeMessage(7, getHealthPing());
    }
    // Unknown fields kept from parsing are written after the known ones, so a message passed
    // through unchanged keeps them.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 marks the size as not yet computed; the message is immutable, so the first result is
    // stored and then reused.
    if (size != -1) return size;

    size = 0;
    if (alive_ != false) {
      // Example: alive=true and delay=150 gives 2 bytes for field 1 (tag plus one byte) and 3 for
      // field 2 (tag plus a two-byte varint of 150), 5 in total. A negative delay such as -1
      // always takes a 10-byte varint plus the tag, 11 bytes.
      size += CodedOutputStream.computeBoolSize(1, alive_);
    }
    if (delay_ != 0L) {
      size += CodedOutputStream.computeInt64Size(2, delay_);
    }
    if (!GeneratedMessage.isStringEmpty(lastErrorReason_)) {
      size += GeneratedMessage.computeStringSize(3, lastErrorReason_);
    }
    if (!GeneratedMessage.isStringEmpty(outboundTag_)) {
      size += GeneratedMessage.computeStringSize(4, outboundTag_);
    }
    if (lastSeenTime_ != 0L) {
      size += CodedOutputStream.computeInt64Size(5, lastSeenTime_);
    }
    if (lastTryTime_ != 0L) {
      size += CodedOutputStream.computeInt64Size(6, lastTryTime_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(7, getHealthPing());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof OutboundStatus)) {
      // Other Message types fall through to the superclass comparison instead of returning false
      // at once.
      return super.equals(obj);
    }
    OutboundStatus other = (OutboundStatus) obj;

    if (getAlive()
        != other.getAlive()) return false;
    if (getDelay()
        != other.getDelay()) return false;
    // The comparison goes through the getters, so two messages are equal even when one stores a
    // String and the other a ByteString for the same text.
    if (!getLastErrorReason()
        .equals(other.getLastErrorReason())) return false;
    if (!getOutboundTag()
        .equals(other.getOutboundTag())) return false;
    if (getLastSeenTime()
        != other.getLastSeenTime()) return false;
    if (getLastTryTime()
        != other.getLastTryTime()) return false;
    // health_ping is compared by presence first; its contents are compared only when both sides
    // have it set.
    if (hasHealthPing() != other.hasHealthPing()) return false;
    if (hasHealthPing()) {
      if (!getHealthPing()
          .equals(other.getHealthPing())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that really comes out as zero is recomputed on each
    // call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each field number followed by its value, using the same fields
    // as equals so that equal messages hash alike; health_ping is included only when present.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + ALIVE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getAlive());
    hash = (37 * hash) + DELAY_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getDelay());
    hash = (37 * hash) + LAST_ERROR_REASON_FIELD_NUMBER;
    hash = (53 * hash) + getLastErrorReason().hashCode();
    hash = (37 * hash) + OUTBOUND_TAG_FIELD_NUMBER;
    hash = (53 * hash) + getOutboundTag().hashCode();
    hash = (37 * hash) + LAST_SEEN_TIME_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getLastSeenTime());
    hash = (37 * hash) + LAST_TRY_TIME_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getLastTryTime());
    if (hasHealthPing()) {
      hash = (37 * hash) + HEALTH_PING_FIELD_NUMBER;
      hash = (53 * hash) + getHealthPing().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static OutboundStatus parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER, so all input forms share the same decoding and
    // error handling.
    return PARSER.parseFrom(data);
  }
  public static OutboundStatus parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static OutboundStatus parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static OutboundStatus parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static OutboundStatus parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static OutboundStatus parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static OutboundStatus parseFrom(InputStream input)
      throws IOException {
    // Stream variants go through parseWithIOException, so a failing stream surfaces as an
    // IOException and not as a protocol error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static OutboundStatus parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static OutboundStatus parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, which allows several
    // messages to sit back to back in one stream; it returns null if the stream is already at its
    // end.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static OutboundStatus parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static OutboundStatus parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static OutboundStatus parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns a fresh empty Builder without any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(OutboundStatus prototype) {
    // Built by merging, so only the prototype's non-default fields and its health_ping, when
    // present, are copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Skipping the merge for the default instance avoids copying nothing; every other instance is
    // merged into a new Builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // A builder linked to a parent reports its changes upward, which a containing message's
    // builder relies on when this one sits nested inside it.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.belvetec.core.app.observatory.OutboundStatus}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      OutboundStatusOrBuilder {
    /**
     * Builder bitField0_ uses bits 0x01 through 0x40, one per field in field-number order; a set
     * bit means the builder holds an explicit value that buildPartial0 must copy.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              OutboundStatus.class, Builder.class);
    }

    // Construct using com.belvetec.core.app.observatory.OutboundStatus.newBuilder()
    private Builder() {
      // Normally the nested health_ping builder is created lazily; alwaysUseFieldBuilders forces
      // it to exist from the start.
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (OutboundStatus.alwaysUseFieldBuilders) {
        internalGetHealthPingFieldBuilder();
      }
    }
    @java.lang.Override
    public Builder clear() {
      // Resets every field and presence bit; the nested builder is disposed so that it no longer
      // reports changes to this builder.
      super.clear();
      bitField0_ = 0;
      alive_ = false;
      delay_ = 0L;
      lastErrorReason_ = "";
      outboundTag_ = "";
      lastSeenTime_ = 0L;
      lastTryTime_ = 0L;
      healthPing_ = null;
      if (healthPingBuilder_ != null) {
        healthPingBuilder_.dispose();
        healthPingBuilder_ = null;
      }
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Config.internal_static_v2ray_core_app_observatory_OutboundStatus_descriptor;
    }

    @java.lang.Override
    public OutboundStatus getDefaultInstanceForType() {
      return OutboundStatus.getDefaultInstance();
    }

    @java.lang.Override
    public OutboundStatus build() {
      // isInitialized always returns true for this type, so the exception below cannot be reached
      // for this message alone.
      OutboundStatus result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public OutboundStatus buildPartial() {
      OutboundStatus result = new OutboundStatus(this);
      // When no bits are set, the result keeps the defaults given by its field initializers and
      // the copy step is skipped. The builder stays usable afterwards.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(OutboundStatus result) {
      // Builder bits map onto message fields; only 0x40 carries over as a bit, becoming the
      // message's 0x01. Example: builder bits 0x41 copy alive_ and health_ping and leave
      // result.bitField0_ equal to 0x01.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.alive_ = alive_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.delay_ = delay_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.lastErrorReason_ = lastErrorReason_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.outboundTag_ = outboundTag_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.lastSeenTime_ = lastSeenTime_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.lastTryTime_ = lastTryTime_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        // When a nested builder exists it holds the current value, so it is built here; otherwise
        // the stored message is used directly.
        result.healthPing_ = healthPingBuilder_ == null
            ? healthPing_
            : healthPingBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // A message of this same type takes the typed merge below; any other type is merged
      // reflectively by the superclass.
      if (other instanceof OutboundStatus) {
        return mergeFrom((OutboundStatus)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(OutboundStatus other) {
      // Merging the shared default instance would change nothing, so it returns at once.
      if (other == OutboundStatus.getDefaultInstance()) return this;
      // Only non-default values from the other message overwrite this builder, so a merge can
      // never reset a field. Example: this delay=100 merged with other delay=0 keeps 100.
      if (other.getAlive() != false) {
        setAlive(other.getAlive());
      }
      if (other.getDelay() != 0L) {
        setDelay(other.getDelay());
      }
      if (!other.getLastErrorReason().isEmpty()) {
        // Copies the stored object as it is, String or ByteString, without converting it.
        lastErrorReason_ = other.lastErrorReason_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (!other.getOutboundTag().isEmpty()) {
        outboundTag_ = other.outboundTag_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      if (other.getLastSeenTime() != 0L) {
        setLastSeenTime(other.getLastSeenTime());
      }
      if (other.getLastTryTime() != 0L) {
        setLastTryTime(other.getLastTryTime());
      }
      // A present health_ping is merged field by field into the existing value rather than
      // replacing it.
      if (other.hasHealthPing()) {
        mergeHealthPing(other.getHealthPing());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // The type has no required fields, so the builder is always complete.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      if (extensionRegistry == null) {
        // Parsing needs a registry object even when no extensions are used; null is rejected
        // before any input is read.
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left by 3, ORed with the wire type. Example: 26 =
          // (3<<3)|2 is field 3 as length-delimited, and 58 = (7<<3)|2 is field 7. A tag of 0
          // means the end of the input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              alive_ = input.readBool();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              delay_ = input.readInt64();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              // Invalid UTF-8 is rejected with an InvalidProtocolBufferException instead of being
              // stored.
              lastErrorReason_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              outboundTag_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              lastSeenTime_ = input.readInt64();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              lastTryTime_ = input.readInt64();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 58: {
              // The nested message is read into the existing nested builder, so repeated
              // occurrences of field 7 merge their contents rather than replace one another.
              input.readMessage(
                  internalGetHealthPingFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            default: {
              // Unrecognised fields are kept in the unknown-field set; a false return means an
              // end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protocol exception only wraps an IOException from the stream, the original
        // IOException is rethrown.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder is notified about fields that were
        // already merged.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private boolean alive_ ;
    /**
     * <code>bool alive = 1;</code>
     * @return The alive.
     */
    @java.lang.Override
    public boolean getAlive() {
      return alive_;
    }
    /**
     * <code>bool alive = 1;</code>
     * @param value The alive to set.
     * @return This builder for chaining.
     */
    public Builder setAlive(boolean value) {

      // The bit is set even for false, so buildPartial0 copies the value, but writeTo still leaves
      // false off the wire.
      alive_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>bool alive = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearAlive() {
      // Clearing drops the presence bit as well as the value, so buildPartial0 leaves the
      // message's own default in place.
      bitField0_ = (bitField0_ & ~0x00000001);
      alive_ = false;
      onChanged();
      return this;
    }

    private long delay_ ;
    /**
     * <code>int64 delay = 2;</code>
     * @return The delay.
     */
    @java.lang.Override
    public long getDelay() {
      return delay_;
    }
    /**
     * <code>int64 delay = 2;</code>
     * @param value The delay to set.
     * @return This builder for chaining.
     */
    public Builder setDelay(long value) {

      delay_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int64 delay = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDelay() {
      bitField0_ = (bitField0_ & ~0x00000002);
      delay_ = 0L;
      onChanged();
      return this;
    }

    private Object lastErrorReason_ = "";
    /**
     * <code>string last_error_reason = 3;</code>
     * @return The lastErrorReason.
     */
    public String getLastErrorReason() {
      Object ref = lastErrorReason_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        lastErrorReason_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string last_error_reason = 3;</code>
     * @return The bytes for lastErrorReason.
     */
    public ByteString
        getLastErrorReasonBytes() {
      Object ref = lastErrorReason_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        lastErrorReason_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string last_error_reason = 3;</code>
     * @param value The lastErrorReason to set.
     * @return This builder for chaining.
     */
    public Builder setLastErrorReason(
        String value) {
      // Null is rejected at once, while the field still holds its previous value.
      if (value == null) { throw new NullPointerException(); }
      lastErrorReason_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string last_error_reason = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearLastErrorReason() {
      // Takes the default from the shared default instance and clears the bit, so the built
      // message holds the same default as a fresh one.
      lastErrorReason_ = getDefaultInstance().getLastErrorReason();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string last_error_reason = 3;</code>
     * @param value The bytes for lastErrorReason to set.
     * @return This builder for chaining.
     */
    public Builder setLastErrorReasonBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8 with an IllegalArgumentException before storing
      // them, so the String getter can always decode them later.
      checkByteStringIsUtf8(value);
      lastErrorReason_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Object outboundTag_ = "";
    /**
     * <code>string outbound_tag = 4;</code>
     * @return The outboundTag.
     */
    public String getOutboundTag() {
      Object ref = outboundTag_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        outboundTag_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string outbound_tag = 4;</code>
     * @return The bytes for outboundTag.
     */
    public ByteString
        getOutboundTagBytes() {
      Object ref = outboundTag_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        outboundTag_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string outbound_tag = 4;</code>
     * @param value The outboundTag to set.
     * @return This builder for chaining.
     */
    public Builder setOutboundTag(
        String value) {
      // Null is rejected before the field is touched, the same rule as setLastErrorReason.
      if (value == null) { throw new NullPointerException(); }
      outboundTag_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>string outbound_tag = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearOutboundTag() {
      outboundTag_ = getDefaultInstance().getOutboundTag();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>string outbound_tag = 4;</code>
     * @param value The bytes for outboundTag to set.
     * @return This builder for chaining.
     */
    public Builder setOutboundTagBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Same UTF-8 check as setLastErrorReasonBytes.
      checkByteStringIsUtf8(value);
      outboundTag_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private long lastSeenTime_ ;
    /**
     * <code>int64 last_seen_time = 5;</code>
     * @return The lastSeenTime.
     */
    @java.lang.Override
    public long getLastSeenTime() {
      return lastSeenTime_;
    }
    /**
     * <code>int64 last_seen_time = 5;</code>
     * @param value The lastSeenTime to set.
     * @return This builder for chaining.
     */
    public Builder setLastSeenTime(long value) {

      // Any value, zero included, sets the bit; writeTo still omits zero.
      lastSeenTime_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>int64 last_seen_time = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearLastSeenTime() {
      bitField0_ = (bitField0_ & ~0x00000010);
      lastSeenTime_ = 0L;
      onChanged();
      return this;
    }

    private long lastTryTime_ ;
    /**
     * <code>int64 last_try_time = 6;</code>
     * @return The lastTryTime.
     */
    @java.lang.Override
    public long getLastTryTime() {
      return lastTryTime_;
    }
    /**
     * <code>int64 last_try_time = 6;</code>
     * @param value The lastTryTime to set.
     * @return This builder for chaining.
     */
    public Builder setLastTryTime(long value) {

      // As with the other int64 setters, zero is stored and marked present, but it is not
      // serialized.
      lastTryTime_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>int64 last_try_time = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearLastTryTime() {
      bitField0_ = (bitField0_ & ~0x00000020);
      lastTryTime_ = 0L;
      onChanged();
      return this;
    }

    /**
     * At most one of the two nested-builder fields is in use. Once healthPingBuilder_ exists,
     * healthPing_ is set to null and the builder alone holds the value.
     */
    private HealthPingMeasurementResult healthPing_;
    private SingleFieldBuilder<
        HealthPingMeasurementResult, HealthPingMeasurementResult.Builder, HealthPingMeasurementResultOrBuilder> healthPingBuilder_;
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     * @return Whether the healthPing field is set.
     */
    public boolean hasHealthPing() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     * @return The healthPing.
     */
    public HealthPingMeasurementResult getHealthPing() {
      // Reads from whichever holder is active and returns the default instance when nothing is
      // set.
      if (healthPingBuilder_ == null) {
        return healthPing_ == null ? HealthPingMeasurementResult.getDefaultInstance() : healthPing_;
      } else {
        return healthPingBuilder_.getMessage();
      }
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public Builder setHealthPing(HealthPingMeasurementResult value) {
      if (healthPingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        healthPing_ = value;
      } else {
        healthPingBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public Builder setHealthPing(
        HealthPingMeasurementResult.Builder builderForValue) {
      if (healthPingBuilder_ == null) {
        // Builds a snapshot at once; later changes to the builder passed in do not reach this
        // message.
        healthPing_ = builderForValue.build();
      } else {
        healthPingBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public Builder mergeHealthPing(HealthPingMeasurementResult value) {
      if (healthPingBuilder_ == null) {
        // Merges field by field only when a real, non-default value is already present; otherwise
        // the incoming value is simply adopted. Example: with no health_ping set, the value passed
        // in is stored as it is.
        if (((bitField0_ & 0x00000040) != 0) &&
          healthPing_ != null &&
          healthPing_ != HealthPingMeasurementResult.getDefaultInstance()) {
          getHealthPingBuilder().mergeFrom(value);
        } else {
          healthPing_ = value;
        }
      } else {
        healthPingBuilder_.mergeFrom(value);
      }
      if (healthPing_ != null) {
        bitField0_ |= 0x00000040;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public Builder clearHealthPing() {
      // Clears the presence bit and both holders; the nested builder is disposed so that it stops
      // reporting to this builder.
      bitField0_ = (bitField0_ & ~0x00000040);
      healthPing_ = null;
      if (healthPingBuilder_ != null) {
        healthPingBuilder_.dispose();
        healthPingBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public HealthPingMeasurementResult.Builder getHealthPingBuilder() {
      // Marks health_ping as present even if the returned builder is never edited, so the built
      // message then writes an empty field 7.
      bitField0_ |= 0x00000040;
      onChanged();
      return internalGetHealthPingFieldBuilder().getBuilder();
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    public HealthPingMeasurementResultOrBuilder getHealthPingOrBuilder() {
      if (healthPingBuilder_ != null) {
        // Returns the live nested builder's view when one exists, so callers see edits that have
        // not been built yet.
        return healthPingBuilder_.getMessageOrBuilder();
      } else {
        return healthPing_ == null ?
            HealthPingMeasurementResult.getDefaultInstance() : healthPing_;
      }
    }
    /**
     * <code>.v2ray.core.app.observatory.HealthPingMeasurementResult health_ping = 7;</code>
     */
    private SingleFieldBuilder<
        HealthPingMeasurementResult, HealthPingMeasurementResult.Builder, HealthPingMeasurementResultOrBuilder>
        internalGetHealthPingFieldBuilder() {
      if (healthPingBuilder_ == null) {
        // Created lazily and seeded with the current value, linked to this builder as parent and
        // given its clean state, so edits made through it mark this builder changed.
        healthPingBuilder_ = new SingleFieldBuilder<
            HealthPingMeasurementResult, HealthPingMeasurementResult.Builder, HealthPingMeasurementResultOrBuilder>(
                getHealthPing(),
                getParentForChildren(),
                isClean());
        // From here on the nested builder owns the value; keeping healthPing_ as well would give
        // two sources that could disagree.
        healthPing_ = null;
      }
      return healthPingBuilder_;
    }
  }

  private static final OutboundStatus DEFAULT_INSTANCE;
  static {
    // One shared instance with every field at its default; toBuilder and mergeFrom compare against
    // it by identity.
    DEFAULT_INSTANCE = new OutboundStatus();
  }

  public static OutboundStatus getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<OutboundStatus>
      PARSER = new AbstractParser<OutboundStatus>() {
    @java.lang.Override
    public OutboundStatus parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse starts from a fresh Builder, so results never share mutable state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The fields decoded before the failure are attached to the exception as an unfinished
        // message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial rather than build; since the type has no required fields, the two give
      // the same result.
      return builder.buildPartial();
    }
  };

  public static Parser<OutboundStatus> parser() {
    // The same PARSER instance also backs getParserForType and every static parse method.
    return PARSER;
  }

  @java.lang.Override
  public Parser<OutboundStatus> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public OutboundStatus getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
