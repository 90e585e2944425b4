package io.nekohasekai.sagernet.fmt;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * A proxy server's settings. The fields are public and may be null, as the callers use them both
 * ways. finalAddress and finalPort are where the core actually dials; they are not stored.
 */
public abstract class AbstractBean implements Cloneable {

    public String serverAddress;
    public Integer serverPort;
    public String name;

    public transient String finalAddress;
    public transient int finalPort;

    /** The name, or "address:port" when the bean has no name. */
    public String displayName() {
        if (name != null && !name.trim().isEmpty()) return name;
        return displayAddress();
    }

    public String displayAddress() {
        String address = serverAddress == null ? "" : serverAddress;
        if (address.contains(":") && !address.startsWith("[")) address = "[" + address + "]";
        return address + ":" + (serverPort == null ? 0 : serverPort);
    }

    /** Writes the common fields; subclasses write theirs after them. */
    public void serialize(Output output) {
        output.writeInt(0);
        output.writeString(serverAddress);
        writeNullableInt(output, serverPort);
        output.writeString(name);
    }

    public void deserialize(Input input) {
        input.readInt();
        serverAddress = input.readString();
        serverPort = readNullableInt(input);
        name = input.readString();
    }

    protected static void writeNullableInt(Output output, Integer value) {
        output.writeBoolean(value != null);
        if (value != null) output.writeInt(value);
    }

    protected static Integer readNullableInt(Input input) {
        return input.readBoolean() ? input.readInt() : null;
    }

    protected static void writeNullableBoolean(Output output, Boolean value) {
        output.writeBoolean(value != null);
        if (value != null) output.writeBoolean(value);
    }

    protected static Boolean readNullableBoolean(Input input) {
        return input.readBoolean() ? input.readBoolean() : null;
    }

    @Override
    public AbstractBean clone() {
        try {
            return (AbstractBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
