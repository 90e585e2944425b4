/*
 * Holds Naive proxy settings and their binary form. serialize writes the base fields, then a
 * leading 0, then its own fields in a fixed order. deserialize reads them back in that same order,
 * so the two must change together. The optional numbers and the flag use the base class's
 * presence-flag helpers.
 */
package io.nekohasekai.sagernet.fmt.naive;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import io.nekohasekai.sagernet.fmt.AbstractBean;

/**
 * A Naive proxy (HTTP/2 or QUIC CONNECT with basic credentials).
 */
public class NaiveBean extends AbstractBean {

    /** "https" or "quic". */
    public String proto;
    public String username;
    public String password;
    public String sni;
    public String certificate;
    public Integer insecureConcurrency;
    public Boolean noPostQuantum;
    public Integer tunnelTimeout;
    public Integer idleTimeout;

    /**
     * The string settings start non-null, with proto set to "https". The Integer and Boolean
     * settings start null.
     */
    public NaiveBean() {
        proto = "https";
        username = "";
        password = "";
        sni = "";
        certificate = "";
    }

    @Override
    public void serialize(Output output) {
        super.serialize(output);
        output.writeInt(0);
        output.writeString(proto);
        output.writeString(username);
        output.writeString(password);
        output.writeString(sni);
        output.writeString(certificate);
        // Written as a presence boolean, then the value only when present: null takes one boolean,
        // while 30 takes a boolean and an int.
        writeNullableInt(output, insecureConcurrency);
        writeNullableBoolean(output, noPostQuantum);
        writeNullableInt(output, tunnelTimeout);
        writeNullableInt(output, idleTimeout);
    }

    @Override
    public void deserialize(Input input) {
        super.deserialize(input);
        input.readInt();
        proto = input.readString();
        username = input.readString();
        password = input.readString();
        sni = input.readString();
        certificate = input.readString();
        insecureConcurrency = readNullableInt(input);
        noPostQuantum = readNullableBoolean(input);
        tunnelTimeout = readNullableInt(input);
        idleTimeout = readNullableInt(input);
    }

    @Override
    public NaiveBean clone() {
        return (NaiveBean) super.clone();
    }
}
