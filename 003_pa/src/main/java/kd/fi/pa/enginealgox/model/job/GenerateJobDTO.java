/*
 * Prepares the inputs for a generate job. Sender inputs come from a GenerateSenderBuildExecutor
 * over the generate rule and analysis model. The rule's data-source entry rows each add one ORM
 * query input, keyed by that data source's entity number. Both results are built once in the
 * constructor and held in final fields. Each query reads the row's listed fields from its entity
 * and is filtered by the row's saved filter condition when one is present.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.engine.executor.GenerateSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class GenerateJobDTO {
    private final Input[] senderInputs;
    private final Map<String, Input> dataSourceInputMap;

    public GenerateJobDTO(GenerateBusinessDTO businessDTO) {
        senderInputs = buildSender(businessDTO);
        GenerateRuleConfigDTO derivationRuleConfigDTO = businessDTO.getGenerateRuleConfigDTO();
        dataSourceInputMap = buildDataSource(derivationRuleConfigDTO.getGenerateRule().getDataSourceEntry());
    }

    private Input[] buildSender(GenerateBusinessDTO businessDTO) {
        GenerateRuleConfigDTO derivationRuleConfigDTO = businessDTO.getGenerateRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = businessDTO.getLogConfigDTO();
        GenerateSenderBuildExecutor senderBuildExecutor = new GenerateSenderBuildExecutor(derivationRuleConfigDTO.getGenerateRule(), modelConfigDTO.getAnalysisModel());
        return senderBuildExecutor.buildAlgoXInputs(businessDTO, logConfigDTO);
    }

    private Map<String, Input> buildDataSource(DynamicObjectCollection dataSourceEntry) {
        // Keyed by entity number, so if two rows name the same data source, only the last row's
        // input remains. An empty entry collection yields an empty map.
        Map<String, Input> inputMap = new HashMap<>(16);
        for (DynamicObject object : dataSourceEntry) {
            String sourceNumber = object.getDynamicObject("datasource").getString("number");
            String dataFields = object.getString("datafield_tag");
            //读取过滤条件
            String conditionJson = object.getString("conditionjson_tag");
            // Stays null when the condition string is null or empty, so the query is then built
            // without any filter.
            QFilter[] qFilter = null;
            if (StringUtils.isNotEmpty(conditionJson)) {
                // The stored JSON is turned back into a FilterCondition and compiled against the
                // data source's entity metadata into a single QFilter.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(sourceNumber),filterCondition);
                filterBuilder.buildFilter(false);
                qFilter = new QFilter[] {filterBuilder.getQFilter()};
            }
            // The input name is the entity number followed by " query"; for example, a source
            // numbered X gets the name "X query".
            inputMap.put(sourceNumber, new OrmInput(sourceNumber + " query", sourceNumber, dataFields, qFilter));
        }
        return inputMap;
    }

    public Input[] getSenderInputs() {
        return senderInputs;
    }

    public Map<String, Input> getDataSourceInputMap() {
        return dataSourceInputMap;
    }
}
