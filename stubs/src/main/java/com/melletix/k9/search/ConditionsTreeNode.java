// Stand-in for the mail-client library's ConditionsTreeNode: search conditions joined by AND and
// OR. Nodes don't change: or() and and() return the new root.
package com.melletix.k9.search;

import com.melletix.k9.search.SearchSpecification.SearchCondition;

import java.io.Serializable;

public class ConditionsTreeNode implements Serializable {
    final String operator;
    final SearchCondition condition;
    final ConditionsTreeNode left;
    final ConditionsTreeNode right;

    public ConditionsTreeNode(SearchCondition condition) {
        this(null, condition, null, null);
    }

    private ConditionsTreeNode(String operator, SearchCondition condition, ConditionsTreeNode left,
            ConditionsTreeNode right) {
        this.operator = operator;
        this.condition = condition;
        this.left = left;
        this.right = right;
    }

    public ConditionsTreeNode or(SearchCondition condition) {
        return new ConditionsTreeNode("OR", null, this, new ConditionsTreeNode(condition));
    }

    public ConditionsTreeNode and(ConditionsTreeNode node) {
        return new ConditionsTreeNode("AND", null, this, node);
    }
}
