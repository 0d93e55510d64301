/*
 * Defines the four arithmetic operators as enum constants, each carrying its text symbol and a
 * precedence: 0 for + and -, 1 for * and /. A formula evaluator can compare these priorities to
 * order steps and then call operate on two BigDecimal operands. of maps a symbol string back to
 * its constant, and eq accepts either a symbol string or a constant.
 */
package kd.fi.pa.cost.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 四则运算符
 */
public enum Operation implements Symbol {
	ADD("+", 0), SUBTRACT("-", 0), MULTIPLY("*", 1), DIVIDE("/", 1);
	private final int priority;
	private final String symbol;

	Operation(String symbol, int priority) {
		this.symbol = symbol;
		this.priority = priority;
	}

	/**
	 * Scans every constant for a matching symbol; an unknown or null symbol matches none and
	 * throws KDBizException.
	 */
	public static Operation of(String symbol) {
		for (Operation value : Operation.values()) {
			if (value.getSymbol().equals(symbol)) {
				return value;
			}
		}
		throw new KDBizException("Operation not exsit this symbol");
	}

	/**
	 * A String argument is compared with the symbol text, and anything else with the constant
	 * itself, so eq("*") and eq(MULTIPLY) are both true for MULTIPLY.
	 */
	public boolean eq(Object symbol) {
		if (symbol instanceof String) {
			return Objects.equals(this.symbol, symbol);
		} else {
			return Objects.equals(this, symbol);
		}
	}

	public String getSymbol() {
		return symbol;
	}

	public int getPriority() {
		return priority;
	}

	public BigDecimal operate(BigDecimal leftV, BigDecimal rightV) {
		if (leftV == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("符号“%s”左边不能为空值。", "Operation_2", "fi-pa-business", new Object[0]),
							getSymbol()));
		}
		if (rightV == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("符号“%s”右边不能为空值。", "Operation_3", "fi-pa-business", new Object[0]),
							getSymbol()));
		}
		if (ADD == this) {
			return leftV.add(rightV);
		} else if (SUBTRACT == this) {
			return leftV.subtract(rightV);
		} else if (MULTIPLY == this) {
			return leftV.multiply(rightV);
		} else if (DIVIDE == this) {
			// compareTo is used rather than equals so that a zero with any scale, such as 0.00, is
			// also rejected as a divisor.
			if (rightV.compareTo(BigDecimal.ZERO) == 0) {
				throw new KDBizException(
						ResManager.loadKDString("除数为0，请检查分析方案取值公式中的分母取值是否正确。", "Operation_1", "fi-pa-business", new Object[0]));
			}
			// The quotient is fixed at 10 decimal places with half-up rounding, so 1 / 3 gives
			// 0.3333333333.
			return leftV.divide(rightV, 10, RoundingMode.HALF_UP);
		}
		return BigDecimal.ZERO;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
