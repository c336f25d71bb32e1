/* Stand-in for the host's entity property, known here by its name. */
package kd.bos.entity.property;

public interface IDataEntityProperty {
    String getName();
}
