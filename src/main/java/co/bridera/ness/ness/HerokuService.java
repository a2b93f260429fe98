/*
 * Declares the form-encoded POST calls the app makes through Retrofit: charging and refunding
 * amounts, adding, deleting and defaulting a customer's card, creating and retrieving customers,
 * and posting a recipient and text or an email address. Each method returns an unexecuted Call
 * whose raw response body the caller reads itself, and every path resolves against BASE_URL.
 */
package co.bridera.ness.ness;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface HerokuService {
    /** The one back end every caller builds its Retrofit on; the system property "ness.backend" overrides it. */
    String BASE_URL = System.getProperty("ness.backend", "https://payments-api.example/");

    @FormUrlEncoded
    @POST("charge")
    Call<ResponseBody> chargePayment(
        @Field("customer") String customer,
        @Field("amount") Integer amount,
        @Field("currency") String currency
    );

    @FormUrlEncoded
    @POST("sendSMS")
    Call<ResponseBody> sendSMS(
        @Field("recipient") String recipient,
        @Field("msg") String msg
    );

    @FormUrlEncoded
    @POST("submit")
    Call<ResponseBody> sendWelcome(
            @Field("email") String email
        );

    @FormUrlEncoded
    @POST("customer")
    Call<ResponseBody> createAccount(
            @Field("email") String email
    );

    @FormUrlEncoded
    @POST("retrieve_customer")
    Call<ResponseBody> retrieveCustomer(
            @Field("customer") String customer
    );

    /**
     * The customer is sent as "customer_id" here and in delete and set_default, as "customer" in
     * charge and retrieve_customer, and as "customerId" in refund; each key must match its
     * endpoint.
     */
    @FormUrlEncoded
    @POST("add_credit_card")
    Call<ResponseBody> addCreditCard(
            @Field("token") String token,
            @Field("customer_id") String customer_id
    );

    @FormUrlEncoded
    @POST("refund")
    Call<ResponseBody> issueRefund(
            @Field("amount") Integer amount,
            @Field("chargeId") String chargeId,
            @Field("customerId") String customerId,
            @Field("orderId") String orderId
    );

    @FormUrlEncoded
    @POST("delete_credit_card")
    Call<ResponseBody> deleteCreditCard(
            @Field("cardNum") String cardNum,
            @Field("customer_id") String customer_id
    );

    @FormUrlEncoded
    @POST("set_default")
    Call<ResponseBody> setDefault(
            @Field("default_source") String default_source,
            @Field("customer_id") String customer_id
    );
}
