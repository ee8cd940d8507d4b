// Host platform stand-in: the data of a bill form, loadable by primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pk);

    Object getPKValue();
}
