// Stand-in for the platform's business data models; the stand-in store does not separate them.
package net.sysaza.dataaccess;

public enum BdmType {
    CLOUDADMIN,
    CLOUDAUTH
}
