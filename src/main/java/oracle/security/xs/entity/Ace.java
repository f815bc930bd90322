/*
 * Holds one access control entry as read from the database: whether it grants or denies, the
 * principal it applies to, an optional validity window and the privileges attached to it.
 * isEffective checks a timestamp against that window.
 */
package oracle.security.xs.entity;

import java.sql.Timestamp;
import java.util.List;

public class Ace {
    long principal;
    long order;
    boolean grant;
    short principalType;
    boolean invert = false;
    Timestamp startDate;
    Timestamp endDate;
    /**
     * Defaults to true, so an entry counts as having an existing principal unless the loader says
     * otherwise.
     */
    boolean principalExists = true;
    
    public Ace(long o) {
        setOrder(o);
    }
    
    /**
     * Bounds are inclusive and a null bound is open: with a start at noon and no end, a time of
     * exactly noon or any later time is effective, and an earlier one is not. t must be non-null
     * whenever either bound is set.
     */
    public boolean isEffective(Timestamp t) {
        boolean ret = true;
        if (startDate != null && t.compareTo(startDate) < 0) {
            ret = false;
        }
        
        if (endDate !=null && t.compareTo(endDate) > 0) {
            ret = false;
        }
        return ret;
    }
    
    public void setPrincipal(long principal) {
        this.principal = principal;
    }
    public long getPrincipal() {
        return principal;
    }
    public void setOrder(long order) {
        this.order = order;
    }
    public long getOrder() {
        return order;
    }
    public void setGrant(boolean grant) {
        this.grant = grant;
    }
    public boolean isGrant() {
        return grant;
    }

    public void setPrincipalType(short type) {
        this.principalType = type;
    }

    public short getPrincipalType() {
        return principalType;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setEndDate(Timestamp ts) {
        this.endDate = ts;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    private List<Privilege> privileges;
    public void setPrivileges(List<Privilege> p) {
        this.privileges = p;
        
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    public void setPrincipalExisting(boolean existing) {
        this.principalExists = existing;
    }

    public boolean isPrincipalExisting() {
        return this.principalExists;
    }
    
    /**
     * The privilege list must have been set before this is called, since every privilege id is
     * appended.
     */
    public String toString() {

        StringBuffer str = new StringBuffer("");
        str.append("\norder=" + getOrder());
        str.append("\nace_prin=" + getPrincipal());
        
        str.append("\nprin_type=" + getPrincipalType());
        str.append("\nprin_invert=" + isInvert());
        str.append("\nstart_date=" + getStartDate());
        str.append("\nend_date=" + getEndDate());
        str.append("\nprincila exists=" + isPrincipalExisting());
        for (Privilege priv:getPrivileges()) {
            str.append("\nprivilege=" + priv.getId());
        }

        
        return str.toString();

    }

}
