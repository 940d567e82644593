// Stand-in for the mail-client library's SqlQueryBuilder: turns search conditions into a WHERE
// clause over the message rows, values as parameters.
package com.melletix.k9.search;

import com.melletix.k9.Account;
import com.melletix.k9.search.SearchSpecification.Attribute;

import java.util.List;

public class SqlQueryBuilder {
    /** Appends the clause for node to query and its values to args; no node matches every row. */
    public static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query, List<String> args) {
        if (node == null) {
            query.append("1");
        } else if (node.condition != null) {
            query.append(node.condition.field.column);
            if (node.condition.attribute == Attribute.CONTAINS) {
                query.append(" LIKE ? ESCAPE '\\'");
                args.add("%" + node.condition.value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            } else {
                query.append(" = ?");
                args.add(node.condition.value);
            }
        } else {
            query.append("(");
            buildWhereClause(account, node.left, query, args);
            query.append(" ").append(node.operator).append(" ");
            buildWhereClause(account, node.right, query, args);
            query.append(")");
        }
    }
}
