package kd.fi.pa.enginealgox.model.business;

import java.io.Serializable;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * The configs one algorithm service needs, taken from the run's ConfigDTOManager by initBusiness.
 */
public abstract class AbstractBusinessDTO implements Serializable {

    private static final long serialVersionUID = 4870231664407930313L;

    private final ConfigDTOManager configDTOManager;

    /**
     * The manager is fixed here, so initBusiness can read from it. A kind that was never put comes
     * back as null.
     */
    protected AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    /**
     * Fills the subclass's fields from getConfigDTOManager.
     */
    public abstract void initBusiness();

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }
}
