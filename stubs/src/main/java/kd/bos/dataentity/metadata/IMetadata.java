/* Stand-in for the host interface kd.bos.dataentity.metadata.IMetadata: something with a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
