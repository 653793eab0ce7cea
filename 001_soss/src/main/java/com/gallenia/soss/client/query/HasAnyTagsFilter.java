package com.gallenia.soss.client.query;

/**
 * <p>Utility Creates a filter predicate of type {@link QueryContext.OP_CODE#HasAnyTag}
 * equivalent to FRQL predicate "TAGS hasany ( TAG1, TAG2 )" which checks whether an item's tags
 * contain any of the specified tags.</p>
 */
public class HasAnyTagsFilter extends TagsFilter {
    /**
     * Creates a filter predicate of type {@link QueryContext.OP_CODE#HasAnyTag}
     * equivalent to FRQL predicate <code>"TAGS hasany (TAG1, TAG2)"</code> which checks whether an item's tags
     * contain any of the specified tags.
     *
     * Let's say we have a class with a property that tracks money invested in a deal.
     * Also, a person can add tags to an entity, for instance, "paid" and "gift":
     * <p>
     * <pre>
     *    public class InvestmentDeal {
     *
     *        private double _moneyInvested;
     *        private String ... _category;
     *
     *        {@literal @}SossIndexAttribute
     *        public double getMoneyInvested(){ return _moneyInvested; }
     *
     *        // Other class members...
     *    }
     *
     *    ClientCache<InvestmentDeal> Deals = new ClientCache<InvestmentDeal> (...);
     *
     *    Deal.put(KEY1, new InvestmentDeal (...), "portfolio");
     *    Deal.put(KEY2, new InvestmentDeal (...), "Deal1", "Invested", "Authorized");
     *    Deal.put(KEY3, new InvestmentDeal (...), "gift", "paid", "invoice");
     *
     * </pre>
     * <p>
     * We can find the Items that bear at least one tag of the predicate in an item
     *
     * <pre>
     *    String[] subsetOfTags = new String[ ]{"Deal1", "Invested"};
     *    QueryPredicate Query = new And( new LessThanOrEqualFilter("MoneyInvested", 30000.0), new HasAnyTagsFilter(subsetOfTags));
     *    Investment[ ] Investments = Deals.query(Query);
     * </pre>
     * In this query KEY3 is only returned according to the money invested, but to satisfy tags predicate KEY3 does not fit, as it has
     * not one of the tags in Investment item, specified at first part of Query disjunction
     *
     * <pre>
     *    String[] subsetOfTags = new String[ ]{"invoice", "portfolio"};
     *    QueryPredicate Query = new Or( new LessThanOrEqualFilter("MoneyInvested", 1.0), new HasAnyTagsFilter(subsetOfTags));
     *    Investment[ ] Investments = Deals.query(Query);
     * </pre>
     * Here KEY2 is returned by its MoneyInvested, KEY1 by MoneyInvested does not fit, but matches the second 'or' operand,
     * and KEY3 returned as the search criteria refers to the declining terms into the InvestmentDeal items.
     *
     * @param tags one or more tags to search for.
     */
    public HasAnyTagsFilter(String... tags) {
        // A single String[] argument is passed through as the varargs array itself, so the
        // examples' subsetOfTags works without being spread.
        super(tags);
    }

    /**
     * The operator code is the only difference from HasAllTagsFilter: one shared tag is enough for
     * a match.
     */
    @Override
    QueryContext.OP_CODE getCode() {
        // The constant is named in the singular even though the class name is plural.
        return QueryContext.OP_CODE.HasAnyTag;
    }
}
