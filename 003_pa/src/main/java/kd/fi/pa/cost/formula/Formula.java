/*
 * Turns the rows of a value formula into a binary tree of factors and evaluates it. create reads
 * each row's map into a flat symbol list of left brackets, one operand, right brackets and an
 * optional operator. newFactor strips brackets that wrap the whole list and returns a lone operand
 * as is. Otherwise the constructor splits the list at its weakest operator outside brackets and
 * builds both sides the same way through createSub. calc evaluates the left side, then the right
 * side, and applies the operation; createTag writes the JSON that create(int, String) reads back.
 */
package kd.fi.pa.cost.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.utils.PAUtil;

/**
 * 因子公式
 */
public class Formula implements Factor {

	private static final long serialVersionUID = -3893263487971568155L;

	
	
	/**
	 * 因子列表
	 */
	private final List<Symbol> symbols;

	/**
	 * 左因子
	 */
	private final Factor leftFactor;
	/**
	 * 运算符
	 */
	private final Operation operation;
	/**
	 * 右因子
	 */
	private final Factor rightFactor;

	/**
	 * Example, if '+' reports a smaller priority than '*': for a + b * c the scan takes c, records
	 * '*' at index 3, takes b, then replaces it with '+' at index 1, giving left a and right b *
	 * c. Ties keep the rightmost operator, so a - b - c splits as (a - b) - c.
	 */
	private Formula(List<Symbol> symbols) {
		this.symbols = symbols;
		if (symbols.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("取值公式不能为空。", "Formula_0", "fi-pa-business", new Object[0]));
		}
		Operation operation = null;
		Integer opIndex = null;
		// scan from the right, skipping bracket groups, to find the lowest-priority operator
		for (int i = symbols.size() - 1; i > 0; i--) {
			Symbol symbolAt = symbols.get(i);
			if (symbolAt instanceof Operation) {
				// The scan only visits operand positions here, and an operator found in one raises
				// this error.
				throw new KDBizException(
						ResManager.loadKDString("取值公式不能以运算符结尾。", "Formula_1", "fi-pa-business", new Object[0]));
			} else if (symbolAt instanceof RightBracket) {
				// A closing bracket marks an operand group: walk left counting brackets until the
				// counts meet, then jump i to the matching '(' so the whole group is skipped.
				boolean bracketClose = false;
				int rightsize = 1;
				int leftsize = 0;
				int size = i - 1;
				for (int j = size; j >= 0; j--) {
					Symbol symbolAt2 = symbols.get(j);
					if (symbolAt2 instanceof RightBracket) {
						rightsize = rightsize + 1;
					} else if (symbolAt2 instanceof LeftBracket) {
						leftsize = leftsize + 1;
					}
					if (leftsize == rightsize) {
						i = j;
						bracketClose = true;
						break;
					}
				}
				if (!bracketClose) {
					throw new KDBizException(
							ResManager.loadKDString("符号 “)” 未封闭，缺少对应的“(”。", "Formula_2", "fi-pa-business", new Object[0]));
				}
			}
			// Step to the symbol just before the operand, which must be an operator; i falls below
			// zero only when the group began at index 0.
			i--;
			if (i < 0) {
				break;
			}
			Symbol opSymbol = symbols.get(i);
			if (!(opSymbol instanceof Operation)) {
				// The message names the row before the following operand, where the operator was
				// expected.
				Symbol symbol = symbols.get(i + 1);
				throw new KDBizException(String.format(
						ResManager.loadKDString("第%1$s行末尾，应该配置运算符。", "Formula_3", "fi-pa-business", new Object[0]),
						symbol.getRow() - 1));
			}
			if (operation != null) {
				if (((Operation) opSymbol).getPriority() < operation.getPriority()) {
					operation = (Operation) opSymbol;
					opIndex = i;
				}
			} else {
				operation = (Operation) opSymbol;
				opIndex = i;
			}
		}
		if (opIndex == null) {
			throw new KDBizException(ResManager.loadKDString("当前取值公式缺少必要的运算符。", "Formula_4", "fi-pa-business", new Object[0]));
		}
		this.leftFactor = this.createSub(0, opIndex);
		this.operation = operation;
		this.rightFactor = this.createSub(opIndex + 1, symbols.size());
	}

	/**
	 * Business errors are logged and rethrown unchanged; any other parse failure becomes a
	 * business error with the one-based row and the raw tag.
	 */
	public static Factor create(int row, String evaluationTag) {
		try {
			Map<String, Object> map = PAUtil.cast(SerializationUtils.fromJsonString(evaluationTag, Map.class));
			Long modelPkValue = PAUtil.cast(map.get("modelPkValue"));
			List<Map<String, Object>> mapList = PAUtil.cast(map.get("formulaMapList"));
			return create(modelPkValue, mapList);
		} catch (KDBizException kdBizException) {
			LogFactory.getLog(Formula.class).error("formula create", kdBizException);
			throw kdBizException;
		} catch (Exception ex) {
			LogFactory.getLog(Formula.class).error("formula create " + (row + 1), ex);
			throw new KDBizException(String.format("schema row %s ,create formula fail，tag is %s.", row + 1, evaluationTag));
		}
	}

	public static String createTag(Long modelPkValue, List<Map<String, Object>> mapList) {
		Map<String, Object> map = new LinkedHashMap<>(2);
		map.put("modelPkValue", modelPkValue);
		map.put("formulaMapList", mapList);
		return SerializationUtils.toJsonString(map);
	}

	public static Factor create(Long modelPkValue, List<Map<String, Object>> mapList) {
		CvprofitModel model = CvprofitModel.create(modelPkValue);
		List<Symbol> symbols = new ArrayList<>();
		for (int i = 0; i < mapList.size(); i++) {
			int row = i + 1;
			Map<String, Object> map = mapList.get(i);
			String leftbracket = (String) map.get("lb");
			if (leftbracket != null) {
				// One LeftBracket per character, so "((" opens two groups; only the length is
				// used.
				for (int j = 0; j < leftbracket.length(); j++) {
					symbols.add(new LeftBracket(row));
				}
			}
			String filter = (String) map.get("df");
			Object measureId = map.get("m");
			boolean isfindfactor;
			// A FindFactor is built only when the measure id is a Long; otherwise the row must
			// supply a figure instead.
			if (StringUtils.isNotEmpty(filter) || PAUtil.idNotNull(measureId)) {
				if (measureId instanceof Long) {
					FindFactor findFactor = new FindFactor(row, model, filter, (Long) measureId);
					symbols.add(findFactor);
					isfindfactor = true;
				} else {
					isfindfactor = false;
				}
			} else {
				isfindfactor = false;
			}
			// A row needs exactly one of measure or figure: both raises one error, neither raises
			// another.
			BigDecimal figure = (BigDecimal) map.get("v");
			if (figure != null) {
				if (isfindfactor) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("第%s行，度量和数值不能同时录入。", "Formula_5", "fi-pa-business", new Object[0]),
							i + 1));
				}
				FigureFactor figureFactor = new FigureFactor(row, figure);
				symbols.add(figureFactor);
			} else {
				if (!isfindfactor) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("第%s行，请录入度量或数值。", "Formula_6", "fi-pa-business", new Object[0]), i + 1));
				}
			}
			String rightbracket = (String) map.get("rb");
			if (rightbracket != null) {
				for (int j = 0; j < rightbracket.length(); j++) {
					symbols.add(new RightBracket(row));
				}
			}
			String operator = (String) map.get("op");
			if (StringUtils.isNotEmpty(operator)) {
				symbols.add(Operation.of(operator));
			}
		}
		return newFactor(symbols);
	}

	private static Factor newFactor(List<Symbol> symbols) {
		symbols = clear(symbols);
		if (symbols.size() == 1) {
			Symbol symbol = symbols.get(0);
			if (symbol instanceof Factor) {
				return (Factor) symbol;
			}
			throw new KDBizException(String.format(ResManager.loadKDString("%s无计算因子。", "Formula_7", "fi-pa-business", new Object[0]), symbol));
		}
		return new Formula(symbols);
	}
	
	/**
	 * Example: ( a + b ) balances only at its last index, so it is cut to a + b and checked again;
	 * ( a ) + ( b ) balances at index 2 and is kept. Lists shorter than three symbols are returned
	 * unchanged, and unequal bracket counts are rejected.
	 */
	private static List<Symbol> clear(List<Symbol> symbols) {
		if (symbols.size() < 3) {
			return symbols;
		}
		int leftbracketSize = 0;
		int rightbracketSize = 0;
		if (symbols.get(0) instanceof LeftBracket) {
			leftbracketSize++;
		}
		Integer rightSymbolIndex = null;
		for (int i = 1; i < symbols.size(); i++) {
			Symbol symbol = symbols.get(i);
			if (symbol instanceof RightBracket) {
				rightbracketSize++;
			} else if (symbol instanceof LeftBracket) {
				leftbracketSize++;
			}

			if (rightSymbolIndex == null && leftbracketSize == rightbracketSize) {
				rightSymbolIndex = i;
			}
		}
		if (leftbracketSize != rightbracketSize) {
			throw new KDBizException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "Formula_8", "fi-pa-business", new Object[0]));
		}

		if (rightSymbolIndex == symbols.size() - 1) {
			return clear(symbols.subList(1, symbols.size() - 1));
		}
		return symbols;
	}

	/**
	 * toIndex is exclusive, so the operator at opIndex belongs to neither side.
	 */
	private Factor createSub(int fromIndex, int toIndex) {
		List<Symbol> subList = this.symbols.subList(fromIndex, toIndex);
		return Formula.newFactor(subList);
	}

	@Override
	public BigDecimal calc(CvprofitQueryParam param) {
		if (this.operation == null) {
			return this.rightFactor.calc(param);
		}
		// Arguments are evaluated left to right, so the left side's queries run before the right
		// side's.
		return this.operation.operate(this.leftFactor.calc(param), this.rightFactor.calc(param));
	}

	@Override
	public String toString() {
		return symbols.stream().map(Object::toString).collect(Collectors.joining());
	}
}
