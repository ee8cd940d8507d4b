// Host platform stand-in: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, NewBrowserPage, NewWindow, Floating, IFrame
}
