/*
 * Holds integer DISPIDs for the browser control's COM events and other dispatch members, plus
 * DLCTL download-control bit flags. s_eventTypes collects the 29 event DISPIDs from the first
 * three groups. getAllEventTypes hands that same array to callers. getEventTypeAsString maps one
 * of those 29 values back to a readable name, and any other value to an "UNKNOWN EVENT TYPE"
 * message. The class cannot be instantiated; all members are static.
 */
package com.eldatra.webbrowser.win32;

/**
 * Miscellaneous constants/values that are related to Explorer: event DISPIDs and download control flags.
 *
 */
public class ExplorerConstants {
    /**
     * First event group, numbered 100 through 113 with no gaps; all fourteen appear in
     * s_eventTypes and in the switch below.
     */
    public static final int DISPID_BEFORENAVIGATE = 100;
    public static final int DISPID_NAVIGATECOMPLETE = 101;
    public static final int DISPID_STATUSTEXTCHANGE = 102;
    public static final int DISPID_QUIT = 103;
    public static final int DISPID_DOWNLOADCOMPLETE = 104;
    public static final int DISPID_COMMANDSTATECHANGE = 105;
    public static final int DISPID_DOWNLOADBEGIN = 106;
    public static final int DISPID_NEWWINDOW = 107;
    public static final int DISPID_PROGRESSCHANGE = 108;
    public static final int DISPID_WINDOWMOVE = 109;
    public static final int DISPID_WINDOWRESIZE = 110;
    public static final int DISPID_WINDOWACTIVATE = 111;
    public static final int DISPID_PROPERTYCHANGE = 112;
    public static final int DISPID_TITLECHANGE = 113;

    /**
     * Frame events use 200, 201 and 204; values 202 and 203 are not defined here.
     */
    public static final int DISPID_FRAMEBEFORENAVIGATE = 200;
    public static final int DISPID_FRAMENAVIGATECOMPLETE = 201;
    public static final int DISPID_FRAMENEWWINDOW = 204;

    /**
     * Second event group, numbered 250 through 261 with no gaps; all twelve are listed in
     * s_eventTypes and named in the switch.
     */
    public static final int DISPID_BEFORENAVIGATE2 = 250;
    public static final int DISPID_NEWWINDOW2 = 251;
    public static final int DISPID_NAVIGATECOMPLETE2 = 252;
    public static final int DISPID_ONQUIT = 253;
    public static final int DISPID_ONVISIBLE = 254;
    public static final int DISPID_ONTOOLBAR = 255;
    public static final int DISPID_ONMENUBAR = 256;
    public static final int DISPID_ONSTATUSBAR = 257;
    public static final int DISPID_ONFULLSCREEN = 258;
    public static final int DISPID_DOCUMENTCOMPLETE = 259;
    public static final int DISPID_ONTHEATERMODE = 260;
    public static final int DISPID_ONADDRESSBAR = 261;    
    
    /**
     * Shares the value 200 with DISPID_FRAMEBEFORENAVIGATE and is left out of s_eventTypes and the
     * switch. So getEventTypeAsString(200) returns "FRAMEBEFORENAVIGATE", never a selection-change
     * name.
     */
    public static final int DISPID_SELECTIONCHANGED = 200;

    /**
     * These equal DISPID_FRAMEBEFORENAVIGATE (200) and DISPID_FRAMENAVIGATECOMPLETE (201), so an
     * int alone cannot tell them apart. They are not part of the event list.
     */
    public static final int DISPID_WINDOWREGISTERED = 200;
    public static final int DISPID_WINDOWREVOKED = 201;
    
    /**
     * Small positive IDs 1 to 7. DISPID_SHELLUIHELPERLAST repeats 7, the value of
     * DISPID_ISSUBSCRIBED, so both names compare equal.
     */
    public static final int DISPID_RESETFIRSTBOOTMODE = 1;
    public static final int DISPID_RESETSAFEMODE = 2;
    public static final int DISPID_REFRESHOFFLINEDESKTOP = 3;
    public static final int DISPID_ADDFAVORITE = 4;
    public static final int DISPID_ADDCHANNEL = 5;
    public static final int DISPID_ADDDESKTOPCOMPONENT = 6;
    public static final int DISPID_ISSUBSCRIBED = 7;
    public static final int DISPID_SHELLUIHELPERLAST = 7;
    
    /**
     * Negative IDs from -5500 to -5514 with gaps. None of them is in s_eventTypes, so
     * getEventTypeAsString reports each as unknown.
     */
    public static final int DISPID_WINDOWOBJECT = -5500;
    public static final int DISPID_LOCATIONOBJECT = -5506;
    public static final int DISPID_HISTORYOBJECT = -5507;
    public static final int DISPID_NAVIGATOROBJECT = -5508;
    public static final int DISPID_SECURITYCTX = -5511;
    public static final int DISPID_AMBIENT_DLCONTROL = -5512;
    public static final int DISPID_AMBIENT_USERAGENT = -5513;
    public static final int DISPID_SECURITYDOMAIN = -5514;

    
    /**
     * Single-bit flags meant to be combined with bitwise OR and tested with AND. For example,
     * DLCTL_DLIMAGES | DLCTL_VIDEOS gives 0x30, and (0x30 & DLCTL_BGSOUNDS) is 0.
     */
    public static final int DLCTL_DLIMAGES            =     0x00000010;
    public static final int DLCTL_VIDEOS              =     0x00000020;
    public static final int DLCTL_BGSOUNDS            =     0x00000040;
    public static final int DLCTL_NO_SCRIPTS          =     0x00000080;
    public static final int DLCTL_NO_JAVA             =     0x00000100;
    public static final int DLCTL_NO_RUNACTIVEXCTLS   =     0x00000200;
    public static final int DLCTL_NO_DLACTIVEXCTLS    =     0x00000400;
    public static final int DLCTL_DOWNLOADONLY        =     0x00000800;
    public static final int DLCTL_NO_FRAMEDOWNLOAD    =     0x00001000;
    public static final int DLCTL_RESYNCHRONIZE       =     0x00002000;
    public static final int DLCTL_PRAGMA_NO_CACHE     =     0x00004000;
    public static final int DLCTL_FORCEOFFLINE        =     0x10000000;
    public static final int DLCTL_NO_CLIENTPULL       =     0x20000000;
    public static final int DLCTL_SILENT              =     0x40000000;
    /**
     * 0x80000000 does not fit in a positive int, so as an int it is Integer.MIN_VALUE. Test this
     * bit with a mask, not with a greater-than comparison. The two flags on these lines share one
     * value and cannot be told apart.
     */
    public static final int DLCTL_OFFLINEIFNOTCONNECTED = 0x80000000;
    public static final int DLCTL_OFFLINE               = 0x80000000;

    /**
     * Order follows the three event groups above, 14 + 3 + 12 = 29 entries. The array is public
     * and not final in content, so any code that writes an element changes it for every caller.
     */
    public static final int[] s_eventTypes = {
        DISPID_BEFORENAVIGATE,
        DISPID_NAVIGATECOMPLETE,
        DISPID_STATUSTEXTCHANGE,
        DISPID_QUIT,
        DISPID_DOWNLOADCOMPLETE,
        DISPID_COMMANDSTATECHANGE,
        DISPID_DOWNLOADBEGIN,
        DISPID_NEWWINDOW,
        DISPID_PROGRESSCHANGE,
        DISPID_WINDOWMOVE,
        DISPID_WINDOWRESIZE,
        DISPID_WINDOWACTIVATE,
        DISPID_PROPERTYCHANGE,
        DISPID_TITLECHANGE,
        
        DISPID_FRAMEBEFORENAVIGATE,
        DISPID_FRAMENAVIGATECOMPLETE,
        DISPID_FRAMENEWWINDOW,
        
        DISPID_BEFORENAVIGATE2,
        DISPID_NEWWINDOW2,
        DISPID_NAVIGATECOMPLETE2,
        DISPID_ONQUIT,
        DISPID_ONVISIBLE,
        DISPID_ONTOOLBAR,
        DISPID_ONMENUBAR,
        DISPID_ONSTATUSBAR,
        DISPID_ONFULLSCREEN,
        DISPID_DOCUMENTCOMPLETE,
        DISPID_ONTHEATERMODE,
        DISPID_ONADDRESSBAR
    };

    /**
     * Private so that the class serves only as a holder of static constants and helpers.
     */
    private ExplorerConstants() {}

    /**
     * Returns the shared s_eventTypes array itself, not a copy. A caller that assigns to an
     * element alters the list every later caller sees.
     */
    public static int[] getAllEventTypes() {
        return s_eventTypes;
    }

    /**
     * Case labels in a Java switch must be distinct, which is why only the 29 listed event DISPIDs
     * appear here and the duplicate 200/201 names are absent. For example, 259 yields
     * "DOCUMENTCOMPLETE".
     */
    public static String getEventTypeAsString(int eventType) {
        String ret = null;
        switch (eventType) {
        case DISPID_BEFORENAVIGATE:               ret = "BEFORENAVIGATE";               break;
        case DISPID_NAVIGATECOMPLETE:             ret = "NAVIGATECOMPLETE";             break;
        case DISPID_STATUSTEXTCHANGE:             ret = "STATUSTEXTCHANGE";             break;
        case DISPID_QUIT:                         ret = "QUIT";                         break;
        case DISPID_DOWNLOADCOMPLETE:             ret = "DOWNLOADCOMPLETE";             break;
        case DISPID_COMMANDSTATECHANGE:           ret = "COMMANDSTATECHANGE";           break;
        case DISPID_DOWNLOADBEGIN:                ret = "DOWNLOADBEGIN";                break;
        case DISPID_NEWWINDOW:                    ret = "NEWWINDOW";                    break;
        case DISPID_PROGRESSCHANGE:               ret = "PROGRESSCHANGE";               break;
        case DISPID_WINDOWMOVE:                   ret = "WINDOWMOVE";                   break;
        case DISPID_WINDOWRESIZE:                 ret = "WINDOWRESIZE";                 break;
        case DISPID_WINDOWACTIVATE:               ret = "WINDOWACTIVATE";               break;
        case DISPID_PROPERTYCHANGE:               ret = "PROPERTYCHANGE";               break;
        case DISPID_TITLECHANGE:                  ret = "TITLECHANGE";                  break;
        case DISPID_FRAMEBEFORENAVIGATE:          ret = "FRAMEBEFORENAVIGATE";          break;
        case DISPID_FRAMENAVIGATECOMPLETE:        ret = "FRAMENAVIGATECOMPLETE";        break;
        case DISPID_FRAMENEWWINDOW:               ret = "FRAMENEWWINDOW";               break;
        case DISPID_BEFORENAVIGATE2:              ret = "BEFORENAVIGATE2";              break;
        case DISPID_NEWWINDOW2:                   ret = "NEWWINDOW2";                   break;
        case DISPID_NAVIGATECOMPLETE2:            ret = "NAVIGATECOMPLETE2";            break;
        case DISPID_ONQUIT:                       ret = "ONQUIT";                       break;
        case DISPID_ONVISIBLE:                    ret = "ONVISIBLE";                    break;
        case DISPID_ONTOOLBAR:                    ret = "ONTOOLBAR";                    break;
        case DISPID_ONMENUBAR:                    ret = "ONMENUBAR";                    break;
        case DISPID_ONSTATUSBAR:                  ret = "ONSTATUSBAR";                  break;
        case DISPID_ONFULLSCREEN:                 ret = "ONFULLSCREEN";                 break;
        case DISPID_DOCUMENTCOMPLETE:             ret = "DOCUMENTCOMPLETE";             break;
        case DISPID_ONTHEATERMODE:                ret = "ONTHEATERMODE";                break;
        case DISPID_ONADDRESSBAR:                 ret = "ONADDRESSBAR";                 break;
        // Any value outside the 29 cases gets a built message, so the method never returns null.
        // For example, -5500 gives "UNKNOWN EVENT TYPE: -5500".
        default: ret = "UNKNOWN EVENT TYPE: " + eventType; break;
        }
        return ret;
    }
}
