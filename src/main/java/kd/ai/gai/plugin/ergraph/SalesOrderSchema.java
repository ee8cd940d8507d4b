/*
 * Builds an in-memory ER graph schema. A sales order entity is the aggregate root, and its two
 * foreign-key attributes point to a shop entity and a product entity that the private helpers
 * build. Schema and entity ids are fixed constants. Every attribute id comes from the shared
 * static counter nextAttrId, which goes up by one for each attribute created. Nothing shown resets
 * the counter, so attribute ids depend on the order of creation and on how many times
 * createSalesOrderSchema has already run. Titles are loaded as localized strings from the
 * ai-gai-plugin resource project.
 */
package kd.ai.gai.plugin.ergraph;

import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.AttributeOfFK;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Schema;
import kd.bos.dataentity.resource.ResManager;

public class SalesOrderSchema {
    public final static long from = 100001011L;
    /**
     * Id given to the Schema object itself, separate from the ids of the root entity and the
     * referenced entities.
     */
    public final static long schemaId = 100001012L;
    public final static long salesOrderId = 100001013L;
    public final static long shopId = 100001014L;
    public final static long productId = 100001015L;
    /**
     * Mutable counter shared by all three builder methods. It starts just after the fixed ids, so
     * on the first run attribute ids begin at 100001016; a second run continues from where the
     * first one stopped.
     */
    private static long nextAttrId = 100001016L;

    /**
     * Attributes are numbered in creation order. On the first call id, bizdate and number get
     * 100001016 to 100001018. shopid gets 100001019, the shop's seven attributes get 100001020 to
     * 100001026, and productid gets 100001027. The product's four attributes get 100001028 to
     * 100001031, and qty and amount get 100001032 and 100001033, so the next call starts at
     * 100001034.
     */
    public static Schema createSalesOrderSchema() {
        Schema schema = new Schema();
        schema.setId(schemaId);

        //根实体 销售订单
        Entity so = new Entity();
        so.setId(salesOrderId);
        so.setName("gai_eg_salesorder");
        so.setTitle(ResManager.loadKDString("销售订单", "SalesOrderSchema_15176090",
                "ai-gai-plugin", new Object[0]));
        //id
        Attribute idAttr = new Attribute();
        idAttr.setId(nextAttrId++);
        idAttr.setName("id");
        idAttr.setTitle("id");
        idAttr.setDataType(DataType.Number);
        so.addAttribute(idAttr);
        //业务日期
        Attribute bizDateAttr = new Attribute();
        bizDateAttr.setId(nextAttrId++);
        bizDateAttr.setName("bizdate");
        bizDateAttr.setTitle(ResManager.loadKDString("业务日期", "SalesOrderSchema_15176091",
                "ai-gai-plugin", new Object[0]));
        bizDateAttr.setDataType(DataType.Date);
        so.addAttribute(bizDateAttr);
        //单据编号
        Attribute numberAttr = new Attribute();
        numberAttr.setId(nextAttrId++);
        numberAttr.setName("number");
        numberAttr.setTitle(ResManager.loadKDString("单据编号", "SalesOrderSchema_15176092",
                "ai-gai-plugin", new Object[0]));
        numberAttr.setDataType(DataType.String);
        so.addAttribute(numberAttr);
        //门店，外键字段，参照门店实体
        AttributeOfFK shopIdAttr = new AttributeOfFK();
        // The id is taken before createShopEntity runs, so shopid gets a lower id than every shop
        // attribute.
        shopIdAttr.setId(nextAttrId++);
        shopIdAttr.setName("shopid");
        shopIdAttr.setTitle(ResManager.loadKDString("门店", "SalesOrderSchema_15176093",
                "ai-gai-plugin", new Object[0]));
        shopIdAttr.setDataType(DataType.FK);
        // Each call builds a new shop entity object, which can only be reached through this
        // foreign-key attribute.
        shopIdAttr.setRefEntity(createShopEntity());
        so.addAttribute(shopIdAttr);
        //商品，外键字段，参照商品实体
        AttributeOfFK productIdAttr = new AttributeOfFK();
        // As with shopid, this id is taken before createProductEntity numbers the product's
        // attributes.
        productIdAttr.setId(nextAttrId++);
        productIdAttr.setName("productid");
        productIdAttr.setTitle(ResManager.loadKDString("商品", "SalesOrderSchema_15176094",
                "ai-gai-plugin", new Object[0]));
        productIdAttr.setDataType(DataType.FK);
        productIdAttr.setRefEntity(createProductEntity());
        so.addAttribute(productIdAttr);
        //数量
        Attribute qtyAttr = new Attribute();
        qtyAttr.setId(nextAttrId++);
        qtyAttr.setName("qty");
        qtyAttr.setTitle(ResManager.loadKDString("数量", "SalesOrderSchema_15176095",
                "ai-gai-plugin", new Object[0]));
        qtyAttr.setDataType(DataType.Number);
        so.addAttribute(qtyAttr);
        //销售金额
        Attribute amountAttr = new Attribute();
        amountAttr.setId(nextAttrId++);
        amountAttr.setName("amount");
        amountAttr.setTitle(ResManager.loadKDString("销售金额", "SalesOrderSchema_15176096",
                "ai-gai-plugin", new Object[0]));
        amountAttr.setDataType(DataType.Number);
        so.addAttribute(amountAttr);

        //根实体添加到Schema中
        schema.setAggregateRoot(so);

        return schema;
    }

    /**
     * Creates the product entity with the fixed productId and four attributes, moving the shared
     * counter forward by four.
     */
    private static Entity createProductEntity() {
        Entity product = new Entity();
        product.setId(productId);
        product.setName("gai_eg_product");
        // Uses the same resource key as the productid attribute title, so the entity and the
        // foreign-key field show the same text.
        product.setTitle(ResManager.loadKDString("商品", "SalesOrderSchema_15176094",
                "ai-gai-plugin", new Object[0]));
        //id
        Attribute idAttr = new Attribute();
        idAttr.setId(nextAttrId++);
        idAttr.setName("id");
        idAttr.setTitle("id");
        idAttr.setDataType(DataType.Number);
        product.addAttribute(idAttr);
        //sku
        Attribute skuAttr = new Attribute();
        skuAttr.setId(nextAttrId++);
        skuAttr.setName("sku");
        skuAttr.setTitle(ResManager.loadKDString("产品SKU", "SalesOrderSchema_15176097",
                "ai-gai-plugin", new Object[0]));
        skuAttr.setDataType(DataType.String);
        product.addAttribute(skuAttr);
        //name
        Attribute nameAttr = new Attribute();
        nameAttr.setId(nextAttrId++);
        nameAttr.setName("name");
        nameAttr.setTitle(ResManager.loadKDString("商品名称", "SalesOrderSchema_15176098",
                "ai-gai-plugin", new Object[0]));
        nameAttr.setDataType(DataType.String);
        product.addAttribute(nameAttr);
        //price
        Attribute priceAttr = new Attribute();
        priceAttr.setId(nextAttrId++);
        priceAttr.setName("price");
        priceAttr.setTitle(ResManager.loadKDString("单价", "SalesOrderSchema_15176099",
                "ai-gai-plugin", new Object[0]));
        priceAttr.setDataType(DataType.Number);
        product.addAttribute(priceAttr);
        return product;
    }

    /**
     * Creates the shop entity with the fixed shopId and seven attributes, moving the shared
     * counter forward by seven.
     */
    private static Entity createShopEntity() {
        Entity shop = new Entity();
        shop.setId(shopId);
        shop.setName("gai_eg_shop");
        // Uses the same resource key as the shopid attribute title, so the entity and the field
        // share one localized text.
        shop.setTitle(ResManager.loadKDString("门店", "SalesOrderSchema_15176093",
                "ai-gai-plugin", new Object[0]));
        //id
        Attribute idAttr = new Attribute();
        idAttr.setId(nextAttrId++);
        idAttr.setName("id");
        idAttr.setTitle("id");
        idAttr.setDataType(DataType.Number);
        shop.addAttribute(idAttr);
        //name
        Attribute nameAttr = new Attribute();
        nameAttr.setId(nextAttrId++);
        nameAttr.setName("name");
        nameAttr.setTitle(ResManager.loadKDString("商店名称", "SalesOrderSchema_15176100",
                "ai-gai-plugin", new Object[0]));
        nameAttr.setDataType(DataType.String);
        shop.addAttribute(nameAttr);
        //province
        Attribute provinceAttr = new Attribute();
        provinceAttr.setId(nextAttrId++);
        provinceAttr.setName("province");
        provinceAttr.setTitle(ResManager.loadKDString("省", "SalesOrderSchema_15176101",
                "ai-gai-plugin", new Object[0]));
        provinceAttr.setDataType(DataType.String);
        shop.addAttribute(provinceAttr);
        //city
        Attribute cityAttr = new Attribute();
        cityAttr.setId(nextAttrId++);
        cityAttr.setName("city");
        cityAttr.setTitle(ResManager.loadKDString("市", "SalesOrderSchema_15176102",
                "ai-gai-plugin", new Object[0]));
        cityAttr.setDataType(DataType.String);
        shop.addAttribute(cityAttr);
        //district
        Attribute districtAttr = new Attribute();
        districtAttr.setId(nextAttrId++);
        districtAttr.setName("district");
        districtAttr.setTitle(ResManager.loadKDString("区", "SalesOrderSchema_15176103",
                "ai-gai-plugin", new Object[0]));
        districtAttr.setDataType(DataType.String);
        shop.addAttribute(districtAttr);
        //address
        Attribute addressAttr = new Attribute();
        addressAttr.setId(nextAttrId++);
        addressAttr.setName("address");
        addressAttr.setTitle(ResManager.loadKDString("地址", "SalesOrderSchema_15176104",
                "ai-gai-plugin", new Object[0]));
        addressAttr.setDataType(DataType.String);
        shop.addAttribute(addressAttr);
        //tel
        Attribute telAttr = new Attribute();
        telAttr.setId(nextAttrId++);
        telAttr.setName("tel");
        telAttr.setTitle(ResManager.loadKDString("联系电话", "SalesOrderSchema_15176105",
                "ai-gai-plugin", new Object[0]));
        telAttr.setDataType(DataType.String);
        shop.addAttribute(telAttr);
        return shop;
    }
}
