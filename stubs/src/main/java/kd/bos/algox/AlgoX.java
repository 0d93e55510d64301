/* Stand-in for the host class kd.bos.algox.AlgoX: opens job sessions. */
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name, String id) {
        return new JobSession(name, id);
    }
}
