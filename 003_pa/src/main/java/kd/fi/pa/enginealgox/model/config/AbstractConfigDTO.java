package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * One kind of configuration of an engine run, held by ConfigDTOManager and serialized with it
 * into the distributed cache, so every field must be serializable.
 */
public abstract class AbstractConfigDTO implements Serializable {

    /**
     * Kept fixed so configs already in the cache still deserialize after a rebuild.
     */
    private static final long serialVersionUID = -4212669262049736006L;

    /**
     * Prepares the derived fields of the config. A config that only holds what it was given has
     * nothing to prepare, which is this default.
     */
    public void initConfig() {
        // nothing derived by default
    }
}
