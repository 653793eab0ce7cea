package com.gallenia.soss.client.query;

/**
 * Utility Creates a filter predicate of type {@link QueryContext.COMPARISON_OP#GreaterThan} that compares a property <code>index property</code> to <code>value</code>
 * . The property must be annotated with @{@link SossIndexAttribute} annotation. The query is compiled into FRQL equivalent, which is then created into a query predicate. 
 */
public class GreaterThanFilter extends CompareFilter {
    /**
     * Creates a filter predicate of type {@link QueryContext.COMPARISON_OP#GreaterThan} that compares a property <code>propertyName</code>
     * to the property described by <code>secondPropertyDescriptor</code>.
     *
     * @param propertyName             the index property to evaluate. The property must be indexed with @{@link SossIndexAttribute} annotation
     * @param secondPropertyDescriptor descriptor of the property to compare to
     */
    public GreaterThanFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        // The property named first is compared against a second property rather than a fixed
        // value; CompareFilter receives both unchanged.
        super(propertyName, secondPropertyDescriptor);
    }

    /**
     * Utility Creates a filter predicate of type {@link QueryContext.COMPARISON_OP#GreaterThan} that compares a property <code>propertyName</code> to <code>value</code>
     * Let's say we have a class with an integer property, defined like this:
     * <p>
     * <pre>
     *    public class PlayerInfo {
     *
     *         private int  _playerScore;
     *
     *          {@literal @}SossIndexAttribute
     *          public int getPlayerScore(){return _playerScore;}
     *
     *          // Other class members ...
     *     }
     * </pre>
     * You create a predicate with an {@link GreaterThanFilter} like this:
     * <p>
     * <pre>
     *
     *     Int32 PlayerScore = 300;
     *     QueryPredicate query1 = new GreaterThanFilter("PlayerScore", PlayerScore);
     *
     *     String FavoritePlayerTeam = "Minnesota Vikings";
     *     QueryPredicate query2 = new GreaterThanFilter("PlayerTeam", FavoritePlayerTeam);
     *
     *
     * </pre>
     * Both of these predicates created will match all the values which have property getPlayerScore greater than 300, getPlayerTeam with the value than fits another String in alphabetical comparison.
     * Indexed property String, fits another string (first parameter <b>greater_than</b> second parameter in alphabetical comparison) means that they follow one another in sorting them  alphabetically, and return the fact. 
     * Matching will occur according to the query options given to the query execution method.
     *
     * @param propertyName the index property to evaluate. The property must be indexed with @{@link SossIndexAttribute} annotation
     * @param value        the value to compare to
     */
    public GreaterThanFilter(String propertyName, Object value)
    {
        // The value goes to CompareFilter unchanged; as the example shows, it may be a number or a
        // String, and Strings are compared alphabetically.
        super(propertyName, value);
    }

    /**
     * This override is the only thing that separates this filter from its sibling compare filters,
     * so changing the returned constant changes the query's meaning.
     */
    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        // Strictly greater: an item whose property equals the value does not match.
        return QueryContext.COMPARISON_OP.GreaterThan;
    }
}
