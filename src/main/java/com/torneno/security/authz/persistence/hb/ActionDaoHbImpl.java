/*
 * Hibernate-backed action DAO that delegates to GenericDaoHbImpl. It looks an action up by its
 * name property and lists all actions through the inherited query.
 */
package com.torneno.security.authz.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.authz.Action;
import com.torneno.security.authz.persistence.ActionDao;

import java.util.List;

public class ActionDaoHbImpl extends GenericDaoHbImpl<Action, Long> implements ActionDao {

    public ActionDaoHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Action getByName(String actionName) {
        return getUniqueResultByProperty("name", actionName);
    }

    @Override
    public List<Action> getAll() {
        // Delegates unchanged to the generic implementation.
        return super.getAll();
    }
}
