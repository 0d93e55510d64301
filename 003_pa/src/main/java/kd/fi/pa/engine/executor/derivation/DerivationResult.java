/*
 * Pairs a hit flag with an optional result row; the one-argument constructor leaves the row null,
 * so a caller should check isHit before reading getResultRowXProcessor.
 */
package kd.fi.pa.engine.executor.derivation;

import kd.fi.pa.algox.PARowXProcessor;

public class DerivationResult {

    private boolean hit;
    private PARowXProcessor resultRowXProcessor;

    public DerivationResult(boolean hit) {
        this.hit = hit;
    }

    public DerivationResult(boolean hit, PARowXProcessor resultRowXProcessor) {
        this.hit = hit;
        this.resultRowXProcessor = resultRowXProcessor;
    }

    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public PARowXProcessor getResultRowXProcessor() {
        return resultRowXProcessor;
    }

    public void setResultRowXProcessor(PARowXProcessor resultRowXProcessor) {
        this.resultRowXProcessor = resultRowXProcessor;
    }
}
