package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The configurations of one engine run by kind (model, log, one rule). It is put into the
 * distributed cache by the business task group and read back by each rule task.
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = 8921432719207349826L;

    /**
     * One config per kind. Putting a null kind throws NullPointerException.
     */
    private final Map<ConfigDTOEnum, AbstractConfigDTO> configMap = new EnumMap<>(ConfigDTOEnum.class);

    /**
     * Puts or replaces the config of that kind; returns this manager for chaining.
     */
    public ConfigDTOManager putConfig(ConfigDTOEnum configType, AbstractConfigDTO configDTO) {
        configMap.put(configType, configDTO);
        return this;
    }

    /**
     * The config of that kind, or null when none was put.
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractConfigDTO> T getConfig(ConfigDTOEnum configType) {
        // The cast is unchecked. Asking for the wrong type fails with ClassCastException where the
        // caller assigns the result.
        return (T) configMap.get(configType);
    }
}
