// Host platform stand-in: a date-time field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

import kd.bos.metadata.entity.EntityItem;

public class DateTimeField extends EntityItem<Date> {
}
