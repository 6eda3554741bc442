// Stand-in for the platform's entity property, written from its callers.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    Class<?> getPropertyType();
}
