package com.torneno.security.audit;

import com.torneno.common.xml.TimestampAdapter;
import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * Embedded in owning entities and bound to XML through public getters, in propOrder order. The
 * flag field stays out of every mapping because its getter is marked transient for XML, JSON and
 * persistence.
 */
@Embeddable
@XmlRootElement(namespace ="http://www.appian.com/ae/types/2009", name = "auditInfo")
@XmlType(namespace ="http://www.appian.com/ae/types/2009", name = AuditInfo.LOCAL_PART
,propOrder = {"createdTs","createdBy","updatedTs","updatedBy"}
)
@XmlAccessorType(value = XmlAccessType.PUBLIC_MEMBER)
@GwtCompatible
public class AuditInfo implements Serializable{

    private static final long serialVersionUID = 1L;
    public static final String LOCAL_PART="AuditInfo";
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

    //WARNING: When adding new fields you should consider whether the field should be excluded when using the init / equals / copy constructor.
    private Timestamp createdTs;
    private User createdBy;

    private Timestamp updatedTs;
    private User updatedBy;

    // Transient client-only field that indicates that audit info should be preserved on update.
    private boolean skipAuditUpdate = false;


    public AuditInfo() {
        super();
    }

    //copy constructor; skipAuditUpdate is not copied
    public AuditInfo(AuditInfo other){
        this.createdTs = other.createdTs;
        this.createdBy = other.createdBy;
        this.updatedTs = other.updatedTs;
        this.updatedBy = other.updatedBy;
    }

    // Unlike setCreatedBy and setUpdatedBy, this always wraps each ref in a new User and does not
    // map a null ref to a null field.
    public AuditInfo(Timestamp createdTs, UserRef createdBy, Timestamp updatedTs, UserRef updatedBy) {
        this.createdTs = createdTs;
        this.createdBy = new User(createdBy);
        this.updatedTs = updatedTs;
        this.updatedBy = new User(updatedBy);
    }

    public void initForCreate(UserRef user) {
        // One timestamp serves both fields, so a newly created record has createdTs equal to
        // updatedTs.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        this.createdTs = now;
        this.createdBy = new User(user);
        this.updatedTs = now;
        this.updatedBy = new User(user);
    }

    public void initForUpdate(UserRef user) {
        // When the flag is set, the previous updated stamp is kept. The created fields are never
        // touched on update.
        if (!skipAuditUpdate) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            this.updatedTs = now;
            this.updatedBy = new User(user);
        }
    }

    // Not in XML, JSON or the database, so the flag lives only in memory. It still takes part in
    // equals and hashCode.
    @XmlTransient
    @JsonIgnore
    @Transient
    public boolean getSkipAuditUpdate() {
        return skipAuditUpdate;
    }

    public void setSkipAuditUpdate(boolean skipAuditUpdate) {
        this.skipAuditUpdate = skipAuditUpdate;
    }

    // A Long id yields the ref's UUID and any other id yields its string form. A null ref yields
    // null.
    static public String getUserName(UserRef userRef) {
        //handle null user first
        if (userRef == null) {
            return null;
        }
        Object userId = userRef.getId();
        if (userId instanceof Long) {
            //for a numeric id, the uuid is returned
            return userRef.getUuid();
        } else {
            return userId.toString();
        }
    }

    // Persisted as epoch milliseconds through this private getter. Because updatable is false, the
    // column is written only on insert.
    @Column(name = "created_ts", updatable = false)
    private Long getCreatedTsLong() {
        return createdTs==null?null:createdTs.getTime();
    }

    private void setCreatedTsLong(Long createdTsLong) {
        this.createdTs= createdTsLong==null?null:new Timestamp(createdTsLong);
    }

    // Transient, so only the Long mapping reaches the database. XML renders it as dateTime through
    // TimestampAdapter.
    @Transient
    @XmlSchemaType(name="dateTime")
    @XmlJavaTypeAdapter(value=TimestampAdapter.class)
    public Timestamp getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(Timestamp createdTs) {
        this.createdTs = createdTs;
    }


    // Package-private and lazily fetched. Because updatable is false, the creator is fixed once
    // the row is inserted.
    @ManyToOne(fetch= FetchType.LAZY)
    @JoinColumn(name="created_by", updatable = false)
    User getCreatedByUser() {
        return createdBy;
    }

    private void setCreatedByUser(User createdBy) {
        this.createdBy = createdBy;
    }

    @Transient
    public UserRef getCreatedBy() {
        // Each call builds a new UserRefImpl carrying only the RDBMS id, so equals and hashCode
        // compare these fresh refs rather than the stored User.
        return createdBy==null?null:new UserRefImpl(createdBy.getRdbmsId(), null);
    }

    public void setCreatedBy(UserRef createdBy) {
        this.createdBy = createdBy==null?null:new User(createdBy);
    }

    @Transient
    @JsonIgnore
    public String getCreatedByUsername() {
        return getUserName(this.createdBy);
    }

    // Unlike created_ts, this column is rewritten on every update.
    @Column(name="updated_ts")
    private Long getUpdatedTsLong() {
        return updatedTs==null?null:updatedTs.getTime();
    }

    private void setUpdatedTsLong(Long updatedTsLong) {
        this.updatedTs= updatedTsLong==null?null:new Timestamp(updatedTsLong);
    }

    @Transient
    @XmlSchemaType(name="dateTime")
    @XmlJavaTypeAdapter(value=TimestampAdapter.class)
    public Timestamp getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(Timestamp updatedTs) {
        this.updatedTs = updatedTs;
    }

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="updated_by")
    User getUpdatedByUser() {
        return updatedBy;
    }

    private void setUpdatedByUser(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    @Transient
    public UserRef getUpdatedBy() {
        return updatedBy==null?null:new UserRefImpl(updatedBy.getRdbmsId(), null);
    }

    public void setUpdatedBy(UserRef updatedBy) {
        this.updatedBy = updatedBy==null?null:new User(updatedBy);
    }

    @Transient
    @JsonIgnore
    public String getUpdatedByUsername() {
        return getUserName(this.updatedBy);
    }

    @Override
    public String toString() {
        // Only the four audit values are printed; the flag is left out.
        return MoreObjects.toStringHelper("AuditInfo")
          .add("createdTs", getCreatedTs())
          .add("createdBy", getCreatedBy())
          .add("updatedTs", getUpdatedTs())
          .add("updatedBy", getUpdatedBy()).toString(); //skipAuditUpdate intentionally left out
    }

    @Override
    public final int hashCode() {
        // Final, so no subclass can drift from equals. The hash uses the same five values,
        // including the flag.
        return Objects.hashCode(
          getCreatedTs(),
          getCreatedBy(),
          getUpdatedTs(),
          getUpdatedBy(),
          getSkipAuditUpdate()); //includes skipAuditUpdate, like equals
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuditInfo)) {
            return false;
        }
        AuditInfo rhs = (AuditInfo) obj;
        // Two records with the same stamps but different flag values are not equal. The instanceof
        // check lets subclasses compare equal to this class.
        return Objects.equal(getCreatedTs(), rhs.getCreatedTs())
          && Objects.equal(getCreatedBy(), rhs.getCreatedBy())
          && Objects.equal(getUpdatedTs(), rhs.getUpdatedTs())
          && Objects.equal(getUpdatedBy(), rhs.getUpdatedBy())
          && Objects.equal(getSkipAuditUpdate(), rhs.getSkipAuditUpdate()); //special equals method, includes skipAuditUpdate
    }

    /**
     * Used for extracting the AuditInfo out of an object that HasAuditInfo. Useful for passing
     * as a functional interface to higher-order functions like Iterables#transform.
     */
    private static final Function<HasAuditInfo, AuditInfo> selectAuditInfo = new com.google.common.base.Function<HasAuditInfo, AuditInfo>() {
        @Override
        public AuditInfo apply(HasAuditInfo input) {
            return input.getAuditInfo();
        }
    };

    /**
     * Returns a function that takes a HasAuditInfo as input and transforms it to its underlying
     * AuditInfo.
     *
     * See {@link AuditInfo#selectAuditInfo}.
     */
    public static Function<HasAuditInfo, AuditInfo> selectAuditInfo() {
        return selectAuditInfo;
    }

    /**
     * Used for transforming a HasAuditInfo object to the createdBy UserRef of its AuditInfo. Useful for passing
     * as a functional interface to higher-order functions involving AuditInfo.createdBy, like Iterables#transform.
     */
    private static final Function<HasAuditInfo, UserRef> selectCreatedBy = new com.google.common.base.Function<HasAuditInfo, UserRef>() {
        @Override
        public UserRef apply(HasAuditInfo input) {
            return input.getAuditInfo().getCreatedBy();
        }
    };

    /**
     * Returns a function that takes a HasAuditInfo as input and transforms it by making a call to
     * getAuditInfo().getCreatedBy().
     *
     * See {@link AuditInfo#selectCreatedBy}.
     */
    public static Function<HasAuditInfo, UserRef> selectCreatedBy() {
        return selectCreatedBy;
    }

    /**
     * Used for transforming a HasAuditInfo object to the updatedBy UserRef of its AuditInfo. Useful for passing
     * as a functional interface to higher-order functions involving AuditInfo.updatedBy, like Iterables#transform.
     */
    private static final Function<HasAuditInfo, UserRef> selectUpdatedBy = new com.google.common.base.Function<HasAuditInfo, UserRef>() {
        @Override
        public UserRef apply(HasAuditInfo input) {
            return input.getAuditInfo().getUpdatedBy();
        }
    };

    /**
     * Returns a function that takes a HasAuditInfo as input and transforms it by making a call to
     * getAuditInfo().getUpdatedBy().
     *
     * See {@link AuditInfo#selectUpdatedBy}.
     */
    public static Function<HasAuditInfo, UserRef> selectUpdatedBy() {
        return selectUpdatedBy;
    }
}
