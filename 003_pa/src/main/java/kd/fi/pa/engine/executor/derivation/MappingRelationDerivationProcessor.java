/*
 * Fills target dimensions on a row by lookup: source dimension values are read from the row,
 * joined into one key and looked up in the mapping table. On a match the row is converted to the
 * result layout, and each target gets its mapped value or, when that is empty, its configured
 * default.
 */
package kd.fi.pa.engine.executor.derivation;

import java.util.List;

import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.derivation.MappingRelationDTO;

public class MappingRelationDerivationProcessor extends AbstractDerivationProcessor {

	private static final long serialVersionUID = 3082151646595955797L;
	
	private MappingRelationDTO mappingRelationDTO;

	public MappingRelationDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
		init(derivationBusinessDTO);
	}
	
	private void init(DerivationBusinessDTO derivationBusinessDTO) {
		mappingRelationDTO = derivationBusinessDTO.getDerivationRuleConfigDTO().getMappingRelationDTO();
	}

	/**
	 * The result is a hit only if at least one target received a non-null value; a matched key
	 * whose values and defaults are all empty still returns the converted row, but with hit false.
	 */
	@Override
	public DerivationResult derive(PARowXProcessor sourceRowXProcessor, PARowMetaBuilder resultRowMetaBuilder) {
		String sourceDimValueKey = MappingRelationDTO.joinDimValues(extractDimValues(sourceRowXProcessor, mappingRelationDTO.getSourceDimNumbers()));
		Object[] targetDimValues = mappingRelationDTO.getSourceTargetDimValues().get(sourceDimValueKey);
		if (null != targetDimValues) {
			PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);
			List<String> targetDimNumbers = mappingRelationDTO.getTargetDimNumbers();
			boolean hit = false;
			for (int i = 0; i < targetDimNumbers.size(); i++) {
				String targetDim = targetDimNumbers.get(i);
				// Positional: targetDimValues[i] belongs to targetDimNumbers.get(i), so a mapped
				// array shorter than the target list throws here.
				Object targetDimValue = targetDimValues[i];
				if (dimValueIsEmpty(targetDimValue, resultRowXProcessor.getValueType(targetDim))) {
					targetDimValue = mappingRelationDTO.getTargetDimDefaultValues().get(targetDim);
				}
				if (null != targetDimValue) {
					hit = true;
					resultRowXProcessor.updateValueSpecial(targetDim, targetDimValue);
				}
			}
			return new DerivationResult(hit, resultRowXProcessor);
		}
		return new DerivationResult(false);
	}

	/**
	 * Values come back in dimNumbers order, which is the order the lookup key is joined in.
	 */
	private Object[] extractDimValues(PARowXProcessor rowXProcessor, List<String> dimNumbers) {
		Object[] values = new Object[dimNumbers.size()];
		for (int i = 0; i < dimNumbers.size(); i++) {
			values[i] = rowXProcessor.getValue(dimNumbers.get(i));
		}
		return values;
	}
}
