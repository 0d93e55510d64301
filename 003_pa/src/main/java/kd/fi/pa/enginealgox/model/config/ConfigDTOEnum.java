/*
 * Names the configuration kinds a ConfigDTOManager can hold, each carrying a byte code from 0 to
 * 4, and maps a code back to its constant.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.enums.IByteCodeEnum;

public enum ConfigDTOEnum implements IByteCodeEnum<ConfigDTOEnum> {
    MODEL((byte)0), LOG((byte) 1), ALLOCATION((byte) 2), DERIVATION((byte) 3), GENERATE((byte)4);

    private final Byte value;

    private ConfigDTOEnum(Byte value) {
        this.value = value;
    }

    public long getLongCode() {
        return (long) this.getCode();
    }

    public byte getCode() {
        return this.value;
    }

    @Override
    public ConfigDTOEnum parse(Byte code) {
        if (code == null) {
            return null;
        } else {
            switch(code) {
                case 0:
                    return MODEL;
                case 1:
                    return LOG;
                case 2:
                    return ALLOCATION;
                case 3:
                    return DERIVATION;
                case 4:
                    return GENERATE;
                default:
                    return null;
            }
        }
    }
}
