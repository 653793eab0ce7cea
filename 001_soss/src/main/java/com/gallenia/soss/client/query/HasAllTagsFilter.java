package com.gallenia.soss.client.query;

/**
 * <p>Utility Creates a filter predicate of type {@link QueryContext.OP_CODE#HasAllTags}
 * equivalent to FRQL predicate "TAGS hasall ( TAG1, TAG2 )" which checks whether an item's tags
 * contain all of the specified tags.</p>
 */
public class HasAllTagsFilter extends TagsFilter {
    /**
     * Creates a filter predicate of type {@link QueryContext.OP_CODE#HasAllTags}
     * equivalent to a FRQL predicate <code>"TAGS hasall (TAG1, TAG2)"</code> which checks whether an item's tags
     * contain all of the specified tags.
     * <p>
     * Let's say we have a class with a property that tracks money invested in a deal.
     * Also, a person can add tags to an entity, for instance, "paid" and "gift":
     * <p>
     * <pre>
     *    public class InvestmentDeal {
     *
     *        private double _moneyInvested;
     *
     *        {@literal @}SossIndexAttribute
     *        public double getMoneyInvested(){ return _moneyInvested; }
     *
     *        // Other class members...
     *    }
     *
     *    String[] tags = new String[ ]{TAG1, TAG2, TAG3, TAG4, ...};
     *    ClientCache<InvestmentDeal> Deals = new ClientCache<InvestmentDeal> (...);
     *
     *    Deal.put(KEY1, new InvestmentDeal (...), tags);
     *    Deal.put(KEY2, new InvestmentDeal (...), tags);
     *
     * </pre>
     * Assuming that some investment Items in the cache were tagged "Deal1", "Invested", "Authorized", we can find the Items
     * that bear all of those tags:
     *
     * <pre>
     *    String[] subsetOfTags = new String[ ]{"Deal1", "Invested", "Authorized"};
     *    QueryPredicate Query = new And( new LessThanOrEqualFilter("MoneyInvested", 30000.0), new HasAllTagsFilter(subsetOfTags));
     *    Investment[ ] Investments = Deals.query(Query);
     * </pre>
     *
     * @param tags one or more tags to search for.
     */
    public HasAllTagsFilter(String... tags) {
        // A single String[] argument, as in the examples, is passed through as the varargs array
        // itself rather than wrapped in another array.
        super(tags);
    }

    /**
     * The operator code is the only difference from HasAnyTagsFilter: every listed tag must be on
     * the item.
     */
    @Override
    QueryContext.OP_CODE getCode() {
        return QueryContext.OP_CODE.HasAllTags;
    }
}
