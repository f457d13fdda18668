package com.selravel.office.constant;

/**
 * Names of the player's parameters, as the host passes them in startPlayer's JSON.
 */
public enum ParamKey {
    videoUrl,
    title,
    isLive,
    canScreenshot,
    isTopBar,
    isBackArrow,
    topBarBgColor,
    topBarTextColor,
    topBarHeight,
    topBarTextLength
}
