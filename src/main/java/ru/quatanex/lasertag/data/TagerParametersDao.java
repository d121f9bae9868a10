/*
 * DAO for presets whose createOrUpdate saves the preset row first and then every child parameter
 * through the parameter's own DAO. The returned status describes only the preset row.
 */
package ru.quatanex.lasertag.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TagerParametersDao extends BaseDaoImpl<TagerParameters, Long> {
    public TagerParametersDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, TagerParameters.class);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(TagerParameters data) throws SQLException {
        // Saving the parent first means a new preset already has its generated id when the
        // children are written.
        CreateOrUpdateStatus result = super.createOrUpdate(data);

        for (TagerParameter p:data.getParameters()) {
            p.getDao().createOrUpdate(p);
        }

        return result;
    }
}
