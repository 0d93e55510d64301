/*
 * Carries one GenerateRule for the engine. The rule is set when the object is built and can be
 * swapped through the setter; nothing is checked or loaded.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.engine.model.GenerateRule;

public class GenerateRuleConfigDTO extends AbstractConfigDTO {
    private static final long serialVersionUID = -2380875111579259637L;

    public GenerateRuleConfigDTO(GenerateRule generateRule) {
        this.generateRule = generateRule;
    }

    private GenerateRule generateRule;

    public GenerateRule getGenerateRule() {
        return generateRule;
    }

    public void setGenerateRule(GenerateRule generateRule) {
        this.generateRule = generateRule;
    }
}
