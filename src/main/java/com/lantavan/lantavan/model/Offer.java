/*
 * Price offer from a partner, held only in memory because it has no ORMLite annotations. It keeps
 * a raw price and a converted price and splits either one into whole and hundredths parts. Offers
 * can be ordered by partner and then price, or by converted price alone.
 */
package com.lantavan.lantavan.model;

import java.io.Serializable;

public class Offer implements Serializable, Comparable {
    private float price;
    private float price_converted;

    private String currency;

    private int partner_id;
    private String partner_name;

    private String redirection_link;

    private String deep_link;

    /**
     * Sets only price and partner. price_converted stays 0, and currency and both links stay null
     * until their setters run.
     */
    public Offer(float price, int partner_id, String partner) {
        this.price = price;

        //on peut comparer 2 offres grace à l'id du partenaire
        this.partner_id = partner_id;

        //le nom du partenaire
        this.partner_name = partner;
    }

    public Offer() {
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getPrice_converted() {
        return price_converted;
    }

    public void setPrice_converted(float price_converted) {
        this.price_converted = price_converted;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPriceIntPart() {
        return (int) price;
    }

    /**
     * Returns the fractional part times 100 as a float: a price of 12.5 gives 12 from
     * getPriceIntPart and 50.0 here.
     */
    public float getPriceCentsPartAsInt() {
        return (price % 1) * 100;
    }

    public int getPriceConvertedIntPart() {
        return (int) price_converted;
    }

    /**
     * Same split, applied to the converted price.
     */
    public float getPriceConvertedCentsPartAsInt() {
        return (price_converted % 1) * 100;
    }

    public int getPartner_id() {
        return partner_id;
    }

    public void setPartner_id(int partner_id) {
        this.partner_id = partner_id;
    }

    public String getPartner_name() {
        return partner_name;
    }

    public void setPartner_name(String partner_name) {
        this.partner_name = partner_name;
    }

    public String getRedirection_link() {
        return redirection_link;
    }

    public void setRedirection_link(String redirection_link) {
        this.redirection_link = redirection_link;
    }

    public String getDeep_link() {
        return deep_link;
    }

    public void setDeep_link(String deep_link) {
        this.deep_link = deep_link;
    }


    /**
     * Orders by partner id first, then by raw price. Partner 3 at 10 against partner 3 at 12 gives
     * -1, and partner 5 against partner 3 gives 1.
     */
    @Override
    public int compareTo(Object offer) {
        if (this.getPartner_id() == ((Offer) offer).getPartner_id() && this.getPrice() == ((Offer) offer).getPrice()) {
            return 0;
        } else if (this.getPartner_id() != ((Offer) offer).getPartner_id()) {
            return this.getPartner_id() < ((Offer) offer).getPartner_id() ? -1 : 1;
        } else
            return this.getPrice() < ((Offer) offer).getPrice() ? -1 : 1;

    }

    /**
     * Ascending by price_converted only, ignoring partner and raw price: 8.0 against 9.5 gives -1.
     */
    public int compareToOnPrice(Offer offer) {
        if (this.getPrice_converted() < offer.getPrice_converted()) {
            return -1;
        } else if (this.getPrice_converted() == offer.getPrice_converted()) {
            return 0;
        } else return 1;
    }
}
