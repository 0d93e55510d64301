/*
 * Serializable contract for per-row derivation: derive takes a source row and a builder for the
 * result row and returns whether anything was derived, along with the result row.
 */
package kd.fi.pa.engine.executor.derivation;

import java.io.Serializable;

import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

public interface DerivationProcessor extends Serializable {

    DerivationResult derive(PARowXProcessor sourceRowXProcessor, PARowMetaBuilder resultRowMetaBuilder);
}
