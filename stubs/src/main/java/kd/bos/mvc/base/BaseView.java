// Host platform stand-in: the base of the host's form views.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
