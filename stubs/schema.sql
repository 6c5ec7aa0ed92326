-- Schema of the SQL Server stand-in: just the tables and columns that MainActivity's SQL names, with AX's
-- defaults (a column left out of an insert is empty, not NULL); stubs.TdsServer loads it into H2.
CREATE DOMAIN STR AS NVARCHAR(1000) DEFAULT '';
CREATE DOMAIN NUM AS FLOAT DEFAULT 0;
CREATE DOMAIN REC AS BIGINT DEFAULT 0;
CREATE DOMAIN DT AS DATETIME DEFAULT '1900-01-01';
CREATE ALIAS DATALENGTH FOR "stubs.TdsServer.dataLength";

CREATE TABLE InventBatch (InventBatchId STR, ProdId STR, DataAreaId STR);
CREATE TABLE ProdTable (ProdId STR, ItemId STR, SalesId STR, CustAccount STR, act_GoldcontentId STR, QtySched NUM,
    ACT_OrderDate DT, dlvDate DT, ACT_ProdRemarks STR, ProdPoolId STR, InventRefTransId STR, DataAreaId STR, RecId REC);
CREATE TABLE InventTable (ItemId STR, ACT_DesignNo STR, DataAreaId STR);
CREATE TABLE SalesTable (SalesId STR, ACT_SpecOrderType STR, CustGroup STR, DataAreaId STR);
CREATE TABLE SalesLine (SalesId STR, InventTransId STR, SalesQty NUM, act_measureId STR, PurchorderFormNum STR,
    ACT_PrimarySize STR, ACT_SecondarySize STR, DataAreaId STR, RecId REC);
CREATE TABLE Act_DesignNoTable (ACT_DesignNo STR, DataAreaId STR, RecId REC);
CREATE TABLE DocuRef (RefRecId REC, RefTableId INT DEFAULT 0, RefCompanyId STR, TypeId STR, ValueRecId REC, RecId REC);
CREATE TABLE DocuValue (FileName STR, FileType STR, RecId REC);
CREATE TABLE DocuType (TypeId STR);
CREATE TABLE ACT_MeasureTable (ACT_MeasureId STR, ACT_SizeInMM NUM);
CREATE TABLE SalesLineAddon (InventTransId STR, Stamp1 STR, Stamp2 STR, Stamp3 STR, Stamp4 STR);
CREATE TABLE StampTable (StampId STR, Image VARBINARY);
CREATE TABLE ACT_RetRepair (RefRecId REC, ACT_RefItemId STR);
CREATE TABLE ACT_GoldPlating (RefRecId REC, ACT_Stamp STR, ACT_LaserStamp STR, ACT_Instruction STR);
CREATE TABLE ACT_HandMade (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_OtherRequirements (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_RepairInstruction (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_RepairOther (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_FinishingProcesses (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_SalesLineSTSetting (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_SemiHandMake (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_StoneInformation (RefRecId REC, ACT_Instruction STR);
CREATE TABLE ACT_SalesNJOtherInfo (SalesId STR, ACT_ExWareHouse STR);
CREATE TABLE PMC_Label (Customer STR, SpOrderType STR, Location STR);
CREATE TABLE CustTable (AccountNum STR, ACT_ExWMSLocaiton STR);
