// Host platform stand-in: how an embedded AI control mounts on its container.
package kd.bos.gptas.api.embedctrl.dto.user;

public enum MountingMethod {
    floatAboveTheContainer, smallPopupWindow, embeddedToTheContainer
}
