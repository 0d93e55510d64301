/* Stand-in for the host class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: the per-language rows of a multi-language field (the stand-in keeps one text, so types have none). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
