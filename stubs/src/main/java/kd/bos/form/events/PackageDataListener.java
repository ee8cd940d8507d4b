// Host platform stand-in: hears a grid packaging a cell's data for the client.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
